// Stand-in for CardContact's card verifiable certificates, written for this project: not real CVC, but a small
// DER SEQUENCE { SEQUENCE { UTF8String CAR, UTF8String CHR, SubjectPublicKeyInfo }, OCTET STRING signature }
// signed with SHA256withECDSA by the key of the certificate named by the CAR.
package de.cardcontact.opencard.eac;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class CardVerifiableCertificate extends Certificate {
	private static final String ALGORITHM = "SHA256withECDSA";

	private final String car;
	private final String chr;
	private final ECPublicKey publicKey;
	private final byte[] signature;

	private CardVerifiableCertificate(String car, String chr, ECPublicKey publicKey, byte[] signature) {
		super("CVC");
		this.car = car;
		this.chr = chr;
		this.publicKey = publicKey;
		this.signature = signature;
	}

	/**
	 * Makes the certificate of holder chr for publicKey, issued by car and signed with the issuer's key.
	 */
	public static CardVerifiableCertificate sign(String chr, ECPublicKey publicKey, String car, PrivateKey issuerKey) throws GeneralSecurityException {
		Signature sig = Signature.getInstance(ALGORITHM);
		sig.initSign(issuerKey);
		sig.update(body(car, chr, publicKey));
		return new CardVerifiableCertificate(car, chr, publicKey, sig.sign());
	}

	private static byte[] body(String car, String chr, ECPublicKey publicKey) {
		try {
			return new DERSequence(new ASN1Encodable[] {
				new DERUTF8String(car), new DERUTF8String(chr), SubjectPublicKeyInfo.getInstance(publicKey.getEncoded())
			}).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException("Encoding failed", e);
		}
	}

	public String getCertificationAuthorityReference() {
		return car;
	}

	public String getCertificateHolderReference() {
		return chr;
	}

	@Override
	public PublicKey getPublicKey() {
		return publicKey;
	}

	/**
	 * Returns the contents of the curve's OBJECT IDENTIFIER, without tag and length.
	 */
	public byte[] getCurveOID() {
		SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
		try {
			byte[] encoded = ASN1ObjectIdentifier.getInstance(spki.getAlgorithm().getParameters()).getEncoded();
			return Arrays.copyOfRange(encoded, 2, encoded.length);
		} catch (IOException e) {
			throw new IllegalStateException("Encoding failed", e);
		}
	}

	/**
	 * Checks that issuer is named by this certificate's CAR and that its key made this certificate's signature.
	 */
	public void verify(CardVerifiableCertificate issuer) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		if (!car.equals(issuer.chr)) {
			throw new SignatureException("Certificate " + chr + " is issued by " + car + ", not by " + issuer.chr);
		}
		verify(issuer.getPublicKey());
	}

	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		verify(key, Signature.getInstance(ALGORITHM));
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		verify(key, Signature.getInstance(ALGORITHM, sigProvider));
	}

	private void verify(PublicKey key, Signature sig) throws InvalidKeyException, SignatureException {
		sig.initVerify(key);
		sig.update(body(car, chr, publicKey));
		if (!sig.verify(signature)) {
			throw new SignatureException("Signature of certificate " + chr + " does not verify");
		}
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		try {
			return new DERSequence(new ASN1Encodable[] {
				DERSequence.getInstance(body(car, chr, publicKey)), new DEROctetString(signature)
			}).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new CertificateEncodingException(e);
		}
	}

	@Override
	public String toString() {
		return "CVC [CAR=" + car + ", CHR=" + chr + ", curve=" + ASN1ObjectIdentifier.fromContents(getCurveOID()) + "]";
	}
}
