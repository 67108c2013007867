/*
 * Extends the DFN certificate content with the forename and surname fields read by
 * SAPCertificateServiceRequest.
 */
package org.obleria.dfn.connector.pkidm.servicerequest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SAPCertificateServiceRequestContent extends DFNCertificateRequestContent {
  public String surname;
  public String forename;
}
