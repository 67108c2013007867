/*
 * Serves HTTP endpoints that look up PKI service requests through the shared Jdbi instance kept in
 * PKIDMContext, which the context listener must have set before any request arrives. POST expects
 * a service request id as the first line of the body, while GET loads a service request, wraps it
 * in an SAP certificate service request and then checks the path info for /authenticate.
 */
package org.obleria.dfn.connector;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.dfn.connector.pkidm.servicerequest.SAPCertificateServiceRequest;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DFNConnectorServlet extends HttpServlet 
{
	final Logger logger = LoggerFactory.getLogger(DFNConnectorServlet.class);
	
	public static final String TEXT_PLAIN = "text/plain";
	public static final String APPLICATION_PDF = "application/pdf";
	public DFNConnectorServlet() 
	{
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException 
	{
		logger.info("doPost");
		InputStream is = req.getInputStream();
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		// readLine returns null for an empty body, and Long.valueOf(null) then throws
		// NumberFormatException, so an empty body also gets the 400 reply.
		String srId = r.readLine();
		logger.info(srId);
		Long id;
		try
		{
			// Whitespace is not trimmed, so a line such as " 42" is rejected with 400 as well.
			id = Long.valueOf(srId);
		}
		catch (NumberFormatException e)
		{
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Service request id expected");
			return;
		}
		Jdbi jdbi = PKIDMContext.getJDBI();
        // The try-with-resources block closes the handle, and with it the database connection, as
        // soon as the lookup ends.
        try (Handle handle = jdbi.open()) 
        {
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			ServiceRequestDTO result = dao.getServiceRequest(id);
        }
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) 
			throws IOException 
	{
		logger.info("doGet " + req.getPathInfo());
		try
		{
			Jdbi jdbi = PKIDMContext.getJDBI();
			long id = 318;
			ServiceRequestDTO result;
	        try (Handle handle = jdbi.open()) 
	        {
				ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
				// TODO find proper ID
				result = dao.getServiceRequest(id);
	        }
	        
	        SAPCertificateServiceRequest sr = new SAPCertificateServiceRequest(result);

			String pi = req.getPathInfo();
			// Any other path, and a request with no path info, ends here without writing a
			// response body.
			if (pi == null || !pi.equals("/authenticate"))
				return;
	        
		}
		catch (Exception e)
		{
			// Any failure in the lookup or in building the wrapper is printed to standard error
			// and answered with status 500.
			e.printStackTrace();
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
}
