/*
 * Creates an EC key pair on a SmartCard-HSM under the label MyECDSA, checks the card's attestation
 * chain for that key, and stores a self-signed X.509 certificate for it in the card keystore.
 * execute fixes the order: it removes any old entry, generates the key, and then calls
 * createSelfSignedCertWithAttestation. That method reads the new key and its card verifiable
 * certificate by the same label and verifies the chain up to a trust store anchor. It then
 * rebuilds the public key and signs the certificate with the private key returned by the keystore.
 */
package org.obleria.dfn.connector.pkidm;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.TrustStore;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMParameterSpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.servicerequest.ServiceRequest;

public class TestGenAndIssueAction extends ServiceRequestSmartCardHSMAction {
	public TestGenAndIssueAction(ServiceRequest serviceRequest) {
		super(serviceRequest);
	}
	
	
	/**
	 * Returns the self-signed certificate, or null when the extension, signer or final certificate
	 * step fails. Attestation and key conversion failures throw RuntimeException instead.
	 */
	public static X509Certificate createSelfSignedCertWithAttestation(KeyStore keyStore, String alias, String algorithm) {
		PrivateKey prk;
		CardVerifiableCertificate cvc;
      
		// Verify the CVC attestation chain
		try {
			prk = (PrivateKey) keyStore.getKey(alias, null);
			// The entry must be a CardVerifiableCertificate, or a ClassCastException is thrown and
			// then wrapped below.
			cvc = (CardVerifiableCertificate) keyStore.getCertificate(alias);
          
			CardVerifiableCertificate devaut = (CardVerifiableCertificate) keyStore.getCertificate("DeviceAuthenticationCertificate");
			CardVerifiableCertificate dica = (CardVerifiableCertificate) keyStore.getCertificate("DeviceIssuerCertificate");
			
			
			// The chain runs from the trust anchor to the device issuer, then to device
			// authentication, then to the key's certificate. The anchor is looked up by the issuer
			// certificate's CA reference, and each verify throws on a bad signature, so the key
			// passes only if all three checks succeed.
			CardVerifiableCertificate srca = TrustStore.getInstance().getTrustedCertificate(dica.getCertificationAuthorityReference());
			if(srca == null) {
				throw new RuntimeException("No trust anchor found");
			}

			dica.verify(srca);

			devaut.verify(dica);

			cvc.verify(devaut);
		} catch(Exception e) {
			// This one wrapper covers a missing alias, an entry that is not a CVC
			// (ClassCastException), a null issuer certificate and failed signatures alike.
			throw new RuntimeException("Could not validate key attestation", e);
		}

		// The public key and its curve come from the verified CVC, not from the private key entry.
		ECPublicKey cvcp = (ECPublicKey) cvc.getPublicKey();
		ASN1ObjectIdentifier curveOid = ASN1ObjectIdentifier.fromContents(cvc.getCurveOID());
		String curveName = ECUtil.getCurveName(curveOid);
		
		
		PublicKey puk;
		// Construct a public key which plays well with various JCE combinations
		if (cvcp instanceof BCECPublicKey) {	
			try {
				ECNamedCurveParameterSpec paramSpecBC = ECNamedCurveTable.getParameterSpec(curveName);
				ECNamedCurveSpec paramSpec = new ECNamedCurveSpec(curveName, paramSpecBC.getCurve(),
                        paramSpecBC.getG(), paramSpecBC.getN(),
                        paramSpecBC.getH(), paramSpecBC.getSeed());

				puk = new BCECPublicKey("EC", new ECPublicKeySpec(cvcp.getW(), paramSpec), BouncyCastleProvider.CONFIGURATION);
				System.out.println(puk.getClass().getName());	
				System.out.println(HexString.dump(puk.getEncoded()));
			} catch(Exception e) {
				throw new RuntimeException("Could not convert public key", e);
			}
		} else {
			puk = cvcp;
		}
		
		
		// issuer and subject names
        String issuer = "C=DE, O=CardContact, CN=Test Client Certificate";
        String subject = issuer;
                
        // The current time in milliseconds is both the serial number and the start of validity, so
        // two certificates made in the same millisecond get equal serials.
        long ts = System.currentTimeMillis();
        BigInteger serial = BigInteger.valueOf(ts);
            
        // set validity of 5 years for the certificate
        Date from = new Date(ts);
        Calendar cal = Calendar.getInstance();
        cal.setTime(from);
        // Calendar.add keeps the time of day, so a certificate starting at a given instant ends at
        // that same time five calendar years later.
        cal.add(Calendar.YEAR, 5);
        Date to = cal.getTime();

        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Name(issuer), serial, from, to,
                new X500Name(subject), puk);
        
        ContentSigner signer = null;
        
        try {
	        JcaX509ExtensionUtils eu = new JcaX509ExtensionUtils();
	        SubjectKeyIdentifier skid = eu.createSubjectKeyIdentifier(puk);
        	// The subject key identifier is derived from puk and marked critical; a failure here
        	// returns null rather than throwing.
        	builder.addExtension(Extension.subjectKeyIdentifier, true, skid);
        } catch(Exception e) {
        	e.printStackTrace();
        	return null;
        }

        try {
        	// algorithm is a JCA signature name, SHA256withECDSA when called from execute, and it
        	// must match the EC private key.
        	signer = new JcaContentSignerBuilder(algorithm).build(prk);

        } catch(OperatorCreationException e) {
        	e.printStackTrace();
        	return null;
        }

        X509CertificateHolder certholder = builder.build(signer);
		JcaX509CertificateConverter conv = new JcaX509CertificateConverter();

		try {
			X509Certificate cert = conv.getCertificate(certholder);

			// The new certificate is checked for validity at the current time and against its own
			// public key, since issuer and subject are the same. Any failure falls through to
			// return null.
			cert.checkValidity(new Date());
			cert.verify(puk);
			return cert;
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	
	/**
	 * The key is generated on the card through the provider under the label MyECDSA. This is the
	 * same label that execute clears first and that createSelfSignedCertWithAttestation reads.
	 */
	public static KeyPair generateECKeyPair(SmartCardHSMProvider provider) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
		// Use proprietary SmartCard-HSM API to create an EC prime256-v1 key pair
		SmartCardHSMECPrivateKeySpec ecSpec = new SmartCardHSMECPrivateKeySpec(new ECGenParameterSpec("secp256r1"));
		KeyPair kp = null;

		SmartCardHSMParameterSpec hsmParam = new SmartCardHSMParameterSpec("MyECDSA", ecSpec);

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC//ECDSA-SHA-1", provider);
		kpg.initialize(hsmParam, null);
		kp = kpg.generateKeyPair();
		return kp;
	}
	@Override
	public void execute(SmartCardHSMProvider provider) {
		try {
			KeyStore ks = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
			ks.load(null, null);
			String label = "MyECDSA";
			// Any earlier entry under the label is removed before a new key is generated under it.
			if(ks.containsAlias(label)) {
				ks.deleteEntry(label);				
			}
			
			// The key is created on the card, and the next call finds it through the keystore by
			// its label.
			generateECKeyPair(provider);
			
			// Wrap a X.509 certificate around the public key and place it in the keystore
			X509Certificate cert = createSelfSignedCertWithAttestation(ks, label, "SHA256withECDSA");

			ks.setCertificateEntry(label, cert);
		}
		catch (Exception ex) {
			// Every failure, including the RuntimeExceptions from the attestation checks, is
			// rethrown as ProviderException.
			throw new ProviderException("Generating key and certificate failed", ex);
		}
	}	
}
