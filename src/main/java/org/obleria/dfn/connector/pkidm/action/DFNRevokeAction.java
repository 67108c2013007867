/*
 * Revokes a request's certificate on behalf of the RA, using a key on a SmartCard-HSM. execute
 * authenticates, then creates a revocation request through the registration interface only when
 * none is recorded yet, so a holder-filed one is reused. It then fetches that request's raw form,
 * signs it and asks the CA to approve it. Creating the request commits the service request on its
 * own, so that record remains even if the later approval step fails.
 */
package org.obleria.dfn.connector.pkidm.action;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.dfncert.enums.RevocationReason;

import java.math.BigInteger;

import org.obleria.dfn.connector.pkidm.Utils;
import org.obleria.dfn.connector.pkidm.servicerequest.DFNCertificateRequestBase;
import org.obleria.pkidm.json.JSONAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DFNRevokeAction extends DFNSignatureAction {
  final Logger logger = LoggerFactory.getLogger(DFNRevokeAction.class);
  
  protected DFNCertificateRequestBase sr;
  private JSONAction action;
  
  
  public DFNRevokeAction(DFNCertificateRequestBase serviceRequest, JSONAction action) {
    super(serviceRequest);
    this.sr = serviceRequest;
    this.action = action;
  }
  
  
  public void execute(SmartCardHSMProvider provider) {
    try {
      authenticate(provider);
      
      if (sr.getRevocationRequestSerialNumber() == null) requestRevocationByRA(provider);
      
      revokeRequest(provider);
 
    } catch (Exception e) {
      throw new RuntimeException("DFNRevokeAction failed (SR-ID: " + sr.getId() + ")", e);
    }
  }
  
   
  
  public void requestRevocationByRA(SmartCardHSMProvider provider) throws Exception {  
    
    int reasonCode = DFNCertificateRequestBase.getRevocationReason(action);
    RevocationReason reason = RevocationReason.getByCode(reasonCode);
    
    BigInteger serial = sr.getCertificateSerialNumber();
    
    int revocationSerial = client.getRegistration().newRevocationRequest(serial, reason);
    sr.setRevocationRequestSerialNumber(revocationSerial);
    sr.setRevocationReason(reasonCode);
    sr.setStatusInfo("New revocation request by RA");
    sr.setLifeCycle(12);
    sr.commit(action.user, null);
  }   
    
    
  public void revokeRequest(SmartCardHSMProvider provider) throws Exception {
    
    // Unboxes the stored Integer, which execute has ensured is set by this point.
    int revocationSerial = sr.getRevocationRequestSerialNumber();

    byte[] raw = client.getRegistration().getRawRevocationRequest(revocationSerial);
    String signedRequest = signRequest(provider, raw);
   
    // The signature is detached, so the raw bytes are sent along with the signed PEM.
    boolean approved = client.getRegistration().approveRevocationRequest(revocationSerial, raw, signedRequest);
    if(approved) {
      // Passes the stored reason, which is kept in the 100-based form that setRevocationReason
      // writes.
      Utils.setCertificateRevocationStatus(sr.getId(), sr.getRevocationReason());
      sr.setRoleId(null);
      sr.setStatusInfo("Certificate revoked by RA");
      sr.setLifeCycle(13);
    } else {
      // On refusal the life cycle stays unchanged and only the status text records the failure;
      // the service request is still committed.
      sr.setStatusInfo("Certificate revocation by RA failed");
    } 
    sr.commit(action.user, null);
  }
}
