package org.obleria.dfn.connector.pkidm.action;

import de.dfncert.soap.DFNCERTTypesRequestInfo;
import de.dfncert.tools.DFNPKIClient;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.obleria.dfn.connector.pkidm.Utils;
import org.obleria.dfn.connector.pkidm.servicerequest.DFNCertificateRequestBase;
import org.obleria.dfn.connector.pkidm.signer.RegistrationAuthority;
import org.obleria.dfn.connector.pkidm.signer.RegistrationAuthorityContent;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.action.ServiceRequestSingleAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DFNCertRetrievalAction action checks whether a request has been approved and retrieves the 
 * certificate.
 * The DFNCertRetrievalAction instances track their state via the static productions set to ensure 
 * that only a single certificate retriever thread is active per serial number.
 * 
 *
 */
public class DFNCertRetrievalAction extends ServiceRequestSingleAction
{
    final Logger logger = LoggerFactory.getLogger(DFNCertRetrievalAction.class);

    /**
     * Shared across all instances, it holds serials whose retrieval thread is running.
     */
    private static final Set<Integer> productions = ConcurrentHashMap.newKeySet();

    private DFNCertificateRequestBase             sr;
    private Long                             userId;
    private DFNPKIClient                       client;
    private int                              serial;
    private int                               raID;
    
    /**
     * Constructs a DFNCertRetrievalAction.
     * 
     * @param serviceRequest a DFNPKI certificate request
     * @param userId the user identifier
     */
    public DFNCertRetrievalAction(DFNCertificateRequestBase serviceRequest, Long userId)
    {
        super(serviceRequest);
        
        sr = serviceRequest;
        this.userId = userId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void executeImpl() 
    {
        logger.debug("Start DFNCertRetrievalAction (SR-ID " + sr.getId() + ")");
        RegistrationAuthority     ra = sr.getRA();
        RegistrationAuthorityContent c = ra.getContent();
        
        try 
        {
            client = new DFNPKIClient(ra.getCAName());

            serial = sr.getCertificateRequestSerialNumber();
            raID = c.raID;
            
            // The public interface is queried with the RA ID, serial and PIN, so no HSM login is
            // needed here.
            DFNCERTTypesRequestInfo info = client.getPublic().getRequestInfo(raID, serial, sr.getPIN());
            if (Utils.isApproved(info))
            {
                if (sr.getLifeCycle() < 6)
                {
                    sr.setStatusInfo("Certificate approved");
                    sr.setLifeCycle(6);
                    sr.commit(userId, null);
                }
                // Test and claim are one step, so only one caller starts a thread for a serial.
                if (productions.add(serial))
                {
                    retrieveCertificate();
                }
            }
            else
            {
                sr.setStatusInfo("Certificate not yet approved");
                sr.commit(userId, null);
            }
        } 
        catch (Exception e) 
        {
            throw new ServiceRequestActionException("DFNCertRetrievalAction failed (SR-ID: " + sr.getId() + "): " + 
                                                     e.getMessage(), e);
        }
    }

    /**
     * Retrieves the certificate as soon as it is produced. Upon successful retrieval, the 
     * DFNCertRetrievalAction starts the import of the new certificate.
     *
     */
    private void retrieveCertificate()
    {
        // Retrieval runs on its own thread so the caller returns while the certificate is still
        // being produced.
        Thread t = new Thread(() ->
        {
            try
            {
                /*
                 * At this point we know that we have no other certificate retrieval running.
                 */
                int waitingCounter = 0;

                String pem = "";
                // An empty string means the certificate is not produced yet, so polling continues.
                while (pem.equals(""))
                {              
                    try
                    {
                        /*
                         * Abort the process after 100 iterations which corresponds to
                         * about 25 minutes.
                         */
                        if (waitingCounter++ >= 100)
                        {
                            sr.setStatusInfo("Certificate retrieval timed out");
                            sr.setLifeCycle(18);
                            sr.commit(userId, null);
                            logger.debug("Abbort certificate retrival because the maximun numbers of tries have been reached (" + waitingCounter + ")");
                            return;
                        }
                        logger.debug("Waiting for the certificate to be produced (iteration " + waitingCounter + ")");
                        Thread.sleep(15000);
                        pem = client.getPublic().getCertificateByRequestSerial(raID, serial, sr.getPIN());
                    }
                    catch (Exception e)
                    {
                        sr.setStatusInfo("Certificate retrieval failed");
                        sr.setLifeCycle(18);
                        sr.commit(userId, null);
                        throw new RuntimeException ("Certificate retrieval failed", e);
                    }
                }
                importCertificate(pem);
            }
            finally
            {
                // Removal in finally lets a later action retry this serial after a timeout, error
                // or success.
                productions.remove(serial);
            }
        });
        t.start();  // Calls the runable
    }
    
    private void importCertificate(String pem)
    {
        X509Certificate cert;

        try
        {
            cert = Utils.toX509Certificate(pem);

            // The issued certificate belongs to the originator of the request, not to the RA
            // subject.
            Utils.importCertificate(cert, sr.getOriginatorId(), false, sr.getId());
        }
        catch (CertificateException | IOException e)
        {
            sr.setStatusInfo("Certificate processing failed");
            sr.setLifeCycle(18);
            sr.commit(userId, null);
            throw new ServiceRequestActionException("Certificate processing failed  (SR-ID: " + 
                                                    sr.getId() + "): " + e.getMessage(), e);
        }

        sr.setStatusInfo("Certificate issued");
        sr.setLifeCycle(7);
        // The officer role is cleared once issued, since approval is no longer pending.
        sr.setRoleId(null);
        sr.commit(userId, null);
    } 
}
