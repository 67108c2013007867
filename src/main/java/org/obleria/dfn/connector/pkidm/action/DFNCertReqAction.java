/*
 * Submits the PKCS#10 request stored with the service request to the DFN-PKI public interface, on
 * behalf of the request's RA. It records the returned serial, the RA's role and the new life cycle
 * on the service request. executeImpl must set ra and client before requestCertificate runs, since
 * requestCertificate reads both fields. Any failure is rethrown as a ServiceRequestActionException
 * carrying the SR id.
 */
package org.obleria.dfn.connector.pkidm.action;

import de.dfncert.tools.DFNPKIClient;

import java.io.IOException;
import java.io.StringWriter;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.obleria.dfn.connector.pkidm.servicerequest.DFNCertificateRequestBase;
import org.obleria.dfn.connector.pkidm.signer.RegistrationAuthority;
import org.obleria.pkidb.dto.RequestDTO;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.action.ServiceRequestSingleAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DFNCertReqAction action triggers a request for a DFN-PKI signed certificate. 
 *
 */
public class DFNCertReqAction extends ServiceRequestSingleAction
{
    final Logger logger = LoggerFactory.getLogger(DFNCertReqAction.class);

    private DFNCertificateRequestBase             sr;
    private Long                             userId;
    /**
     * Set only in executeImpl, from the service request's RA.
     */
    private RegistrationAuthority               ra;
    /**
     * Built in executeImpl from the RA's CA name.
     */
    private DFNPKIClient                       client;
    
    /**
     * Constructs a DFNCertReqAction.
     * 
     * @param serviceRequest a service request
     * @param userId the user identifier
     */
    public DFNCertReqAction(DFNCertificateRequestBase serviceRequest, Long userId)
    {
        super(serviceRequest);
        
        sr = serviceRequest;
        this.userId = userId;
    }
    
    /**
     * Submits a new certificate request to the DFNPKI and sets the serial number for this
     * request and the SR status info to submitted.
     *
     * @throws Exception if anything goes wrong
     */
    public void requestCertificate() throws Exception
    {  
        // The same PIN is sent with the request and later used by DFNCertRetrievalAction to query
        // and fetch the certificate.
        String pin = sr.getPIN();
        
        // The raID from the RA content routes the request. The returned serial is the key for
        // every later approval and retrieval call.
        int serial = client.getPublic().newRequest( ra.getContent().raID, 
                                                    getRequestAsPEM(), 
                                                    sr.getSubjectAltNames(),
                                                    sr.getRole(),
                                                    pin,
                                                    sr.getName(),
                                                    sr.getEmail(), 
                                                    sr.getOrgUnit(), 
                                                    sr.isPublish(), 
                                                    sr.getSubjectDN() );
        
        logger.info("Created request with serial " + serial);

        // Storing the serial lets DFNApproveAction and DFNCertRetrievalAction find this request
        // again.
        sr.setCertificateRequestSerialNumber(serial);
        sr.setStatusInfo("Request submitted to RA for approval");
        sr.setLifeCycle(5);
        // The RA's role id is set here and cleared by DFNCertRetrievalAction once the certificate
        // is issued.
        sr.setRoleId(ra.getContent().raRoleId);
        sr.commit(userId, null);
    }
    	  
    private String getRequestAsPEM() throws IOException
    {
    	RequestDTO request = sr.getRequest();
    	
    	// The stored DER bytes are parsed and re-encoded as PEM, which is the form newRequest is
    	// given.
    	PKCS10CertificationRequest pkcs10 = new PKCS10CertificationRequest(request.getBytes());
        StringWriter strWriter = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(strWriter);
        pemWriter.writeObject(pkcs10);
        // Closing flushes the PEM writer, so the string is complete before it is read.
        pemWriter.close();

        return strWriter.toString();  
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void executeImpl() 
    {
        // The RA is resolved first because both the client's CA name and the raID come from it.
        ra = sr.getRA();
        
        try
        {
            client = new DFNPKIClient(ra.getCAName());
            requestCertificate();
        }
        catch (Exception e)
        {
            throw new ServiceRequestActionException("DFNCertReqAction failed (SR-ID: " + sr.getId() + "): " + 
                                                     e.getMessage(), e);
        }
    }
}
