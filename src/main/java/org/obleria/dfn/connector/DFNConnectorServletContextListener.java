/*
 * Sets up the shared PKI state when the web context starts and releases it when the context stops.
 * contextInitialized builds a Jdbi from the database.* init parameters and starts the OpenCard
 * framework with the SmartCard-HSM card service. It then publishes a card session factory and
 * fills the PKIDMContext registries with the generic X.509 factories and the DFN-specific service
 * request and subject factories. PKIDMContext.getJDBI(), which the servlet calls, is only usable
 * after setJDBI has run here. contextDestroyed drops the PKIDM attribute and shuts OpenCard down.
 */
package org.obleria.dfn.connector;

import de.cardcontact.opencard.factory.SmartCardHSMCardServiceFactory;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.util.OpenCardPropertyLoadingException;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.obleria.dfn.connector.pkidm.servicerequest.CreateDFNPKIRegistrationAuthorityServiceRequest;
import org.obleria.dfn.connector.pkidm.servicerequest.DFNCertificateRequestBase;
import org.obleria.dfn.connector.pkidm.servicerequest.SAPCertificateServiceRequest;
import org.obleria.dfn.connector.pkidm.subject.DFNPKI;
import org.obleria.dfn.connector.pkidm.subject.DFNPKITrustCenter;
import org.obleria.pkicard.ServiceRequestCardSessionFactory;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.X509ServiceRequests;
import org.obleria.pkidm.X509Subjects;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryBase;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryRegistry;
import org.obleria.pkidm.subject.SubjectFactoryBase;
import org.obleria.pkidm.subject.SubjectFactoryRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DFNConnectorServletContextListener 
		implements ServletContextListener 
{
	final Logger logger = LoggerFactory.getLogger(DFNConnectorServletContextListener.class);
	
	/**
	 * Name of the servlet context attribute that holds the PKIDMContext instance; contextDestroyed
	 * removes it again under the same name.
	 */
	public static final String ATTRIBUTE_PKIDM = "PKIDM";
	Jdbi jdbi;

	public void contextInitialized(ServletContextEvent event) 
	{
		ServletContext ctx = event.getServletContext();
		// The launcher sets these three values as init parameters; a missing one comes back as
		// null and is passed to Jdbi.create as is.
		String url = ctx.getInitParameter("database.url");
		String user = ctx.getInitParameter("database.user");
		String password = ctx.getInitParameter("database.password");
		

		Jdbi jdbi = Jdbi.create(url, user, password);
        // SqlObjectPlugin is what lets handle.attach turn DAO interfaces such as ServiceRequestDAO
        // into working objects.
        jdbi.installPlugin(new SqlObjectPlugin());

        try 
        {
			System.setProperty ("OpenCard.loaderClassName", "");

			// Every card-related failure in this block is only logged, so startup continues
			// without a card service and the registration below still runs.
			SmartCard.start();

			CardServiceRegistry csr = CardServiceRegistry.getRegistry();
			CardServiceFactory csf = new SmartCardHSMCardServiceFactory();
			csr.add(csf);
		}
		catch(OpenCardPropertyLoadingException e) 
		{
			logger.error("Error loading Opencard properties", e);
		}
		catch(CardServiceException e) 
		{
			logger.error("Error creating card service", e);
		}
		catch(CardTerminalException e) 
		{
			logger.error("Error creating terminal service", e);
		}
		catch(ClassNotFoundException e) 
		{
			logger.error("Terminal or service factory not found", e);
		}
        // This is set whether or not OpenCard started above.
        ctx.setAttribute("cardSessionFactory", new ServiceRequestCardSessionFactory());

        PKIDMContext.setJDBI(jdbi);
        // The generic X.509 factories are registered first, and the DFN-specific request and
        // subject types are added to the same registries afterwards.
        X509ServiceRequests.addServiceRequestFactories(jdbi);
        X509Subjects.addSubjectFactories(jdbi);
        
        ServiceRequestFactoryRegistry registry = PKIDMContext.getServiceRequestFactoryRegistry();
        registry.addServiceRequestFactory(new ServiceRequestFactoryBase(CreateDFNPKIRegistrationAuthorityServiceRequest.class));
        registry.addServiceRequestFactory(new ServiceRequestFactoryBase(DFNCertificateRequestBase.class));
        registry.addServiceRequestFactory(new ServiceRequestFactoryBase(SAPCertificateServiceRequest.class));

		SubjectFactoryRegistry subjectFactory = PKIDMContext.getSubjectFactoryRegistry();
		subjectFactory.addSubjectFactory(new SubjectFactoryBase(DFNPKI.class));
		subjectFactory.addSubjectFactory(new SubjectFactoryBase(DFNPKITrustCenter.class));
        
        // Storing the instance last means the attribute is only present once all the registration
        // steps above have run.
        ctx.setAttribute(ATTRIBUTE_PKIDM, PKIDMContext.getInstance());
	}
 
	public void contextDestroyed(ServletContextEvent event) 
	{
		ServletContext ctx = event.getServletContext();
		// This is null when contextInitialized did not reach its last step, in which case there is
		// nothing to remove.
		PKIDMContext pkidmctx = (PKIDMContext) ctx.getAttribute(ATTRIBUTE_PKIDM);
		if (pkidmctx != null)
		{
			ctx.removeAttribute(ATTRIBUTE_PKIDM);
		}		
		try
		{
			// The OpenCard shutdown is attempted on every context stop, whether or not the
			// attribute was present.
			SmartCard.shutdown();
		}
		catch(CardTerminalException e)
		{
			logger.error("Error shutting down terminal service", e);
		}
	}
}
