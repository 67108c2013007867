/*
 * Defines what DFN certificate actions read and write on a service request: request and
 * certificate serials, revocation data, PIN, subject fields and the RA. DFNCertificateRequestBase
 * implements it from stored JSON content.
 */
package org.obleria.dfn.connector.pkidm.servicerequest;

import java.math.BigInteger;

import org.obleria.dfn.connector.pkidm.signer.RegistrationAuthority;
import org.obleria.pkidm.servicerequest.ServiceRequest;

public interface DFNCertificateRequest extends ServiceRequest {
  final String ROLE_USER = "User";
  
  /**
   * Prefixes for subject alternative names; each is joined to its value as prefix:value, for
   * example DNS:host.
   */
  public final static String SUBJECT_ALTERNATIVE_NAME_EMAIL = "email";
  public final static String SUBJECT_ALTERNATIVE_NAME_DNS = "DNS";
  public final static String SUBJECT_ALTERNATIVE_NAME_IP = "IP";
  public final static String SUBJECT_ALTERNATIVE_NAME_URI = "URI";
  public final static String SUBJECT_ALTERNATIVE_NAME_MICROSOFT_UPN = "Microsoft_UPN";

  int getCertificateRequestSerialNumber();
  
  void setCertificateRequestSerialNumber(int serial);
  
  BigInteger getCertificateSerialNumber();
  
  /**
   * Boxed so that null can mean no revocation request exists yet; DFNRevokeAction branches on
   * this.
   */
  Integer getRevocationRequestSerialNumber();
  
  void setRevocationRequestSerialNumber(int serial);
  
  Integer getRevocationReason();
  
  void setRevocationReason(int reason);
  
  String getPIN();
  
  String[] getSubjectAltNames();
  
  String getRole();

  String getName();
  
  String getEmail();
  
  String getOrgUnit();
  
  boolean isPublish();

  String getSubjectDN();
  
  RegistrationAuthority getRA();
  
  DFNCertificateRequestContent getContent();
}
