/*
 * Produces the RA's signature over raw DFN PKI requests for actions that an RA must approve.
 * signRequest opens the SmartCard-HSM key store through the given provider and picks the RA key
 * and certificate via findRAAlias. It builds a detached CMS SignedData with SHA-256/RSA that
 * carries the RA certificate, and toPKCS7PEM wraps the DER bytes in PEM armor. Subclasses such as
 * DFNRevokeAction send the returned text to the CA together with the unsigned bytes.
 */
package org.obleria.dfn.connector.pkidm.action;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.obleria.dfn.connector.pkidm.servicerequest.DFNCertificateRequestBase;

public abstract class DFNSignatureAction extends DFNRegistrationAuthorityAction {
  
  public DFNSignatureAction(DFNCertificateRequestBase serviceRequest) {
    // The CA name comes from the request's RA, which getRA loads from the database at construction
    // time.
    super(serviceRequest, serviceRequest.getRA().getCAName());
  }
  
  protected String signRequest(SmartCardHSMProvider provider, byte[] rawRequest) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, 
  CertificateException, IOException, UnrecoverableKeyException, CertStoreException, InvalidAlgorithmParameterException, 
  OperatorCreationException, CMSException {
   
    KeyStore ks = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
   
    // A KeyStore must be loaded before aliases or keys can be read; no stream or password is
    // supplied here.
    ks.load(null, null);
   
    String alias = findRAAlias(ks);
    
    // No key password is given; callers authenticate to the provider before signing, as
    // DFNRevokeAction.execute does.
    PrivateKey key = (PrivateKey) ks.getKey(alias, null);
    X509Certificate raCert = (X509Certificate) ks.getCertificate(alias);
    
    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
    
    JcaContentSignerBuilder builder = new JcaContentSignerBuilder("SHA256WithRSAEncryption");
    // The signing runs on the HSM provider that holds the key. The digests below are computed by
    // the provider registered under the name BC, which must be installed.
    ContentSigner signer = builder.setProvider(provider).build(key);
    
    DigestCalculatorProvider digestProvider = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
    JcaSignerInfoGeneratorBuilder signerInfoBuilder = new JcaSignerInfoGeneratorBuilder(digestProvider);
    SignerInfoGenerator signerInfoGen = signerInfoBuilder.build(signer, new JcaX509CertificateHolder(raCert));
    
    gen.addSignerInfoGenerator(signerInfoGen);
    ArrayList<X509Certificate> list = new ArrayList<X509Certificate>(1);
    list.add(raCert);
    JcaCertStore jcaCertStore = new JcaCertStore(list);
    
    gen.addCertificates(jcaCertStore);
    
    // Passing false leaves the content out of the SignedData, which gives a detached signature
    // that only verifies against the raw bytes sent with it.
    CMSSignedData data = gen.generate(new CMSProcessableByteArray(rawRequest), false);
    
    String signedRequest = toPKCS7PEM(data.getEncoded());
    
    return signedRequest;
  }
  
  
  /**
   * Example: 130 Base64 characters become lines of 64, 64 and 2 characters between the BEGIN and
   * END markers, each line ending in a newline. Empty input yields only the two markers.
   */
  private static String toPKCS7PEM(byte[] data) {
    String dataBase64 = new String(Base64.encode(data));
    
    StringBuilder pkcs7 = new StringBuilder();
    pkcs7.append("-----BEGIN PKCS7-----\n");
    for(int i = 0; i < dataBase64.length(); i += 64) {
      // When 64 or fewer characters remain, the rest is taken whole, so substring never reaches
      // past the end.
      if(i + 64 >= dataBase64.length()) {
        pkcs7.append(dataBase64.substring(i));
      } else {
        pkcs7.append(dataBase64.substring(i, i + 64));
      }
      pkcs7.append("\n");
    }
    pkcs7.append("-----END PKCS7-----\n");
    return pkcs7.toString();
  }
}
