/*
 * Implements DFN certificate service requests on top of JSON content stored with the service
 * request and rows in the PKI database. Getters and setters work on a lazily parsed content
 * object. The certificate serial, the original request and the RA are looked up through JDBI on
 * every call. Static helpers convert revocation reasons between the 100-based form used in action
 * arguments and stored content and the plain DFN codes. getActionFor routes each action name to
 * the matching DFN action class.
 */
package org.obleria.dfn.connector.pkidm.servicerequest;

import com.fasterxml.jackson.databind.JsonNode;

import de.dfncert.tools.Cryptography;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.dfn.connector.pkidm.action.DFNApproveAction;
import org.obleria.dfn.connector.pkidm.action.DFNCertReqAction;
import org.obleria.dfn.connector.pkidm.action.DFNCertRetrievalAction;
import org.obleria.dfn.connector.pkidm.action.DFNRevocationRequestAction;
import org.obleria.dfn.connector.pkidm.action.DFNRevokeAction;
import org.obleria.dfn.connector.pkidm.signer.RegistrationAuthority;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.RequestDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.RequestDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DFNCertificateRequestBase extends ServiceRequestBase implements DFNCertificateRequest {
  final Logger logger = LoggerFactory.getLogger(DFNCertificateRequestBase.class);
    
  public static final String PROCESS = "DFNCertificateServiceRequest";

  protected DFNCertificateRequestContent content;

  public DFNCertificateRequestBase(ServiceRequestDTO dto) {
    super(dto);
  }
  
  public DFNCertificateRequestContent getContent() {
    // Parsed once; setters then change this cached object, which the actions afterwards commit.
    if (content == null) {
      content = getContentView(DFNCertificateRequestContent.class);
    }
    return content;
  }
  
  @Override
  public int getCertificateRequestSerialNumber() {
    return getContent().serial;
  }
  
  @Override
  public void setCertificateRequestSerialNumber(int serial) {
    getContent().serial = serial;
  }
  
  @Override
  public Integer getRevocationRequestSerialNumber() {
    return getContent().revocationSerial;
  }
  
  @Override
  public void setRevocationRequestSerialNumber(int serial) {
    getContent().revocationSerial = serial;
  }

  @Override
  public String getPIN() {
    // A null stored PIN makes getBytes throw NullPointerException.
    String pw = getContent().pin;
    try {
      // Returns the SHA-1 value of the stored PIN as computed by Cryptography.sha1, not the PIN
      // itself; DFNRevocationRequestAction sends this value.
      String pin = Cryptography.sha1(pw.getBytes());
      return pin;
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("PIN derivation failed", e);
    }
  }

  @Override
  public Integer getRevocationReason() {
    return getContent().revocationReason;
  }
  
  @Override
  public void setRevocationReason(int reason) {
    // Stored in the 100-based form, so a DFN code of 3 is kept as 103. Unsupported codes throw
    // before the field changes.
    getContent().revocationReason = toOCSPReasonCode(reason);
  }

  @Override
  public String[] getSubjectAltNames() {
    // Output order is email, DNS, IP, URI, then Microsoft UPN. Each list must be non-null, because
    // a for-each over null throws NullPointerException. Example: an email value x gives email:x.
    ArrayList<String> l = new ArrayList<String>();
    for(String email : getContent().subjectAlternativeNameEmail) {
      l.add(SUBJECT_ALTERNATIVE_NAME_EMAIL + ":" + email);
    }
    for(String dns : getContent().subjectAlternativeNameDNS) {
      l.add(SUBJECT_ALTERNATIVE_NAME_DNS + ":" + dns);
    }
    for(String ip : getContent().subjectAlternativeNameIP) {
      l.add(SUBJECT_ALTERNATIVE_NAME_IP + ":" + ip);
    }
    for(String uri : getContent().subjectAlternativeNameURI) {
      l.add(SUBJECT_ALTERNATIVE_NAME_URI + ":" + uri);
    }
    for(String mupn : getContent().subjectAlternativeNameMicrosoftUPN) {
      l.add(SUBJECT_ALTERNATIVE_NAME_MICROSOFT_UPN + ":" + mupn);
    }
    return l.toArray(new String[l.size()]);
  }

  @Override
  public String getRole() {
    return getContent().role;
  }

  @Override
  public String getName() {
    return getContent().name;
  }

  @Override
  public String getEmail() {
    return getContent().email;
  }

  @Override
  public String getOrgUnit() {
    return getContent().orgUnit;
  }

  @Override
  public boolean isPublish() {
    return getContent().publish;
  }

  @Override
  public String getSubjectDN() {
    return getContent().subjectDN;
  }
  
  public RequestDTO getRequest() {
    Jdbi jdbi = PKIDMContext.getJDBI();
    // try-with-resources closes the handle even when the lookup throws.
    try (Handle handle = jdbi.open()) {
      RequestDAO requestDAO = handle.attach(RequestDAO.class);
      RequestDTO req = requestDAO.getRequest(getContent().requestId);
      return req;
    }
  }

  @Override
  public BigInteger getCertificateSerialNumber() {
    Jdbi jdbi = PKIDMContext.getJDBI();
    try (Handle handle = jdbi.open()) {
      CertificateDAO certDAO = handle.attach(CertificateDAO.class);
      List<CertificateDTO> certs = certDAO.getCertificateByServiceRequestId(getId());
      // Exactly one certificate per service request is required; finding none or several throws
      // instead of picking one.
      if(certs.size() == 0) {
        throw new RuntimeException("No certificate found");
      } else if(certs.size() > 1) {
        throw new RuntimeException("Too many certificates found");
      }
      CertificateDTO cert = certs.get(0);
      // The stored serial string is parsed as decimal digits, and any other format throws
      // NumberFormatException.
      BigInteger serial = new BigInteger(cert.getSerial());
      return serial;
    }
  }

  // Maps the submitted reason code (100 + n) to the DFN revocation reason code n
  public static int getRevocationReason(JSONAction action) {
    JsonNode fields = action.args.get("fields");
    if (fields.has("revocationReason")) {
      String reason = fields.get("revocationReason").asText();
      // A non-numeric reason throws NumberFormatException here.
      Integer reasonInt = Integer.valueOf(reason);
      // Only 100, 101, 103, 104 and 105 pass; 102 and every other value are rejected. Example:
      // "104" returns 4.
      switch(reasonInt) {
      case 100:
      case 101:
      case 103:
      case 104:
      case 105:
        return reasonInt.intValue() - 100;
      default:
        throw new RuntimeException("Unsupported revocation reason: " + reason);
      }
    } else {
      throw new RuntimeException("No revocation reason given");
    }
  }

  /**
   * Inverse of getRevocationReason over the same set: 0, 1, 3, 4 and 5 each map to reason + 100,
   * so 5 becomes 105. Any other value, including 2, throws.
   */
  public static int toOCSPReasonCode(int reason) {
    switch(reason) {
    case 0:
      return reason + 100;
    case 1:
    case 3:
      return reason + 100;
    case 4:
      return reason + 100;
    case 5:
      return reason +  100;
    default:
      throw new RuntimeException("Unsupported revocation reason: " + reason);
    }
  }
  
  public RegistrationAuthority getRA() {
    // Each call opens a connection and builds a new RegistrationAuthority from the signer row
    // named by signerId; the result is not cached.
    Jdbi jdbi = PKIDMContext.getJDBI();
    try (Handle handle = jdbi.open()) {
      SignerDAO signerDAO = handle.attach(SignerDAO.class);
      
      Long signerId = getContent().signerId;
      SignerDTO signerDTO = signerDAO.getSigner(signerId);
      RegistrationAuthority ra = new RegistrationAuthority(signerDTO);
      return ra;
    }
  }
  
  
  @Override
  public ServiceRequestAction getActionFor(JSONAction action) {
    // Revocation actions receive the whole JSONAction because they read the reason from its
    // fields; the other actions get only the user. Unknown names return null.
    if(action.action.equals("action.dfncr.forward")) {
      return new DFNCertReqAction(this, action.user);
    } else if (action.action.equals("action.dfncr.retrieve")) {
      return new DFNCertRetrievalAction(this, action.user);
    } else if (action.action.equals("action.approve")) {
      return new DFNApproveAction(this, action.user);
    } else if (action.action.equals("action.cr.revoke")) {
      return new DFNRevokeAction(this, action);
    } else if (action.action.equals("action.cr.requestRevocation")) {
      return new DFNRevocationRequestAction(this, action);
    }
    return null;
  }
}
