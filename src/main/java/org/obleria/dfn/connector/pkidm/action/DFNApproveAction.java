package org.obleria.dfn.connector.pkidm.action;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.dfncert.soap.DFNCERTTypesRequestInfo;
import de.dfncert.soap.DFNCERTTypesRequestParameters;

import java.util.Calendar;
import java.util.Date;

import org.obleria.dfn.connector.pkidm.Utils;
import org.obleria.dfn.connector.pkidm.servicerequest.DFNCertificateRequestBase;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DFNApproveAction action approves a certificate request after signing it with the Registration 
 * Officer certificate.
 * The RA certificate must be installed to the Smart Card HSM beforehand.
 *
 */
public class DFNApproveAction extends DFNSignatureAction 
{
    final Logger logger = LoggerFactory.getLogger(DFNApproveAction.class);

    private DFNCertificateRequestBase      sr;
    private Long                      userId;
    private int                    serial;
    private DFNCERTTypesRequestInfo info;
    
    
    /**
     * Constructs a DFNApproveAction.
     * 
     * @param serviceRequest a service request having a DFN-PKI certificate request
     * @param userId the user identifier
     */
    public DFNApproveAction(DFNCertificateRequestBase serviceRequest, Long userId) 
    {
        super(serviceRequest);
        
        sr = serviceRequest;
        this.userId = userId;
      
        // The serial is read once at construction, so the request must already be submitted to the
        // DFN-PKI.
        serial = sr.getCertificateRequestSerialNumber();
    }

    /**
     * {@inheritDoc}
     */
    public void execute(SmartCardHSMProvider provider)
    {
        logger.debug("Start DFNApproveAction (SR-ID " + sr.getId() + ")");
        try
        {
            authenticate(provider);
            
            info = client.getRegistration().getRequestInfo(serial);
            
            if (Utils.isApproved(info))
            {
                // Life cycle 6 means approved; a request already at or beyond it is not moved
                // back.
                if (sr.getLifeCycle() < 6)
                {
                    sr.setStatusInfo("Certificate approved");
                    sr.setLifeCycle(6);
                    sr.commit(userId, null);
                }
            }
            else
            {     
                
                // The DN is set before signing so the approved raw request carries the subject DN
                // from the service request.
                updateDN();
                approveRequest(provider);
                
            }            

            /*
             * Run the certificate retrieval action
             */
            DFNCertRetrievalAction action = new DFNCertRetrievalAction(sr, userId);
            // Retrieval runs in both branches, so an already approved request still gets its
            // certificate fetched.
            action.executeImpl();
        }
        catch (Exception e)
        {
            throw new ServiceRequestActionException("DFNApproveAction failed (SR-ID: " + sr.getId() + "): " + 
                                                     e.getMessage(), e);
        }
   
    }

    private void updateDN() throws Exception
    {       
        DFNCERTTypesRequestParameters param = info.getParameters();
        
        param.setSubject(sr.getSubjectDN());                

        client.getRegistration().setRequestParameters(serial, param);
     }

    
    /**
     * Approve a certificate request.
     * 
     * @param provider the SmartCard-HSM provider used to sign the request
     * @throws Exception if anything goes wrong
     */
    public void approveRequest(SmartCardHSMProvider provider) throws Exception
    {
        
        Calendar cal = Calendar.getInstance();
        // 1096 days covers three years including one leap day.
        cal.add(Calendar.DAY_OF_YEAR, 1096);// get a certificate valid for three years
        Date notAfter = cal.getTime();
        
        DFNCERTTypesRequestParameters param = info.getParameters();
        param.setNotAfter(notAfter); 
        client.getRegistration().setRequestParameters(serial, param);
        
        
        // The raw request is fetched after the parameters are set so the signature covers the
        // updated notAfter and DN.
        byte [] raw = client.getRegistration().getRawRequest(serial);
        
        String signedRequest = signRequest(provider, raw);
        
       
 
        boolean approved = client.getRegistration().approveRequest(serial, raw, signedRequest);
        
        if (approved)
        {
            sr.setStatusInfo("Certificate approved");
            sr.setLifeCycle(6);
        }
        else
        {
            // A rejected approval keeps the current life cycle and only records the status.
            sr.setStatusInfo("Certificate approval failed");
        }
        sr.commit(userId, null);
    }


}
