/*
 * Files a holder-initiated revocation for the certificate of a service request. executeImpl
 * creates a DFN PKI client for the RA's CA, then calls requestRevocationByHolder. That method
 * sends the certificate serial, the reason and the hashed PIN through the client's public
 * interface. It stores the returned revocation request serial and the reason on the service
 * request, then commits it.
 */
package org.obleria.dfn.connector.pkidm.action;

import de.dfncert.enums.RevocationReason;
import de.dfncert.tools.DFNPKIClient;

import java.math.BigInteger;

import org.obleria.dfn.connector.pkidm.servicerequest.DFNCertificateRequestBase;
import org.obleria.dfn.connector.pkidm.signer.RegistrationAuthority;
import org.obleria.dfn.connector.pkidm.signer.RegistrationAuthorityContent;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.action.ServiceRequestSingleAction;
import org.obleria.pkidm.json.JSONAction;

public class DFNRevocationRequestAction extends ServiceRequestSingleAction {
  
  private DFNCertificateRequestBase sr;
  private JSONAction action;
  
  /**
   * Assigned only in executeImpl, so requestRevocationByHolder relies on executeImpl having run
   * first.
   */
  private DFNPKIClient client;

  public DFNRevocationRequestAction(DFNCertificateRequestBase serviceRequest, JSONAction action) {
    super(serviceRequest);
    this.sr = serviceRequest;
    this.action = action;
  }
  
  
  /**
   * Submits a revocation request authenticated with the holder's PIN.
   * @throws Exception
   */
  public void requestRevocationByHolder() throws Exception {
    RegistrationAuthority ra = sr.getRA();
    RegistrationAuthorityContent content = ra.getContent();
        
    int raID = content.raID;
    
    // Example: a submitted reason of 101 yields code 1 here, and setRevocationReason below stores
    // it again as 101.
    int reasonCode = DFNCertificateRequestBase.getRevocationReason(action);
    RevocationReason reason = RevocationReason.getByCode(reasonCode);
    BigInteger serial = sr.getCertificateSerialNumber();
    String pin = sr.getPIN();
    
    int revocationSerial = client.getPublic().newRevocationRequest(raID, serial, reason, pin);
    sr.setRevocationRequestSerialNumber(revocationSerial);
    sr.setRevocationReason(reasonCode);
    
    // The certificate is marked revoked once the RA has approved the request
    sr.setStatusInfo("New revocation request by holder");
    // DFNRevokeAction sets this same life cycle value after an RA-created request, and sets 13
    // only once the request is approved.
    sr.setLifeCycle(12);
    sr.commit(action.user, null);
  }   
  
  
  @Override
  protected void executeImpl() {
    String caName = sr.getRA().getCAName();
    
    try {
      client = new DFNPKIClient(caName);
      requestRevocationByHolder();
    } catch (Exception e) {
      // Any failure, such as an unsupported reason or a missing certificate, is rethrown with the
      // service request id.
      throw new ServiceRequestActionException("DFNRevocationRequestAction failed (SR-ID: " + sr.getId() + ")", e);
    }
  }
}
