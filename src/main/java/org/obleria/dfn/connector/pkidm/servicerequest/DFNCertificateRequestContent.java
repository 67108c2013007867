/*
 * Holds the JSON content of a DFN certificate service request; unknown properties are ignored when
 * parsing. The boxed revocation fields stay null until a revocation request is filed, and
 * revocationReason is kept in the 100-based form. serial is 0 when absent.
 */
package org.obleria.dfn.connector.pkidm.servicerequest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DFNCertificateRequestContent implements ServiceRequestContentView {
  public int serial;
  public Integer revocationSerial;
  public Integer revocationReason;
  public Long requestId;
  public Long signerId;
  public String pin;
  
  public boolean externalApproval;
  
  public List<String> subjectAlternativeNameEmail;
  public List<String> subjectAlternativeNameDNS;
  public List<String> subjectAlternativeNameIP;
  public List<String> subjectAlternativeNameURI;
  public List<String> subjectAlternativeNameMicrosoftUPN;

  public String role;
  public String name;
  public String email;
  public String orgUnit;
  public boolean publish;
  public String subjectDN;
}
