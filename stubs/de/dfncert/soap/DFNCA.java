// Stand-in for the DFN-PKI CA service behind the DFN-PKI SOAP client library, written for this
// project: one in-process CA (root and issuing CA) per CA name, kept for the life of the process.
package de.dfncert.soap;

import de.dfncert.enums.RevocationReason;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

final class DFNCA {
	static final String WAITING = "WAITING_FOR_APPROVAL";
	static final String[] ROLES = { "User", "Web Server", "Radius Server", "Exchange Server", "Domain Controller", "VPN User", "802.1X Client" };

	private static final Map<String, DFNCA> CAS = new ConcurrentHashMap<>();
	private static final SecureRandom RND = new SecureRandom();
	private static final ASN1ObjectIdentifier UPN = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3");

	static final class Request {
		int serial, raId;
		PKCS10CertificationRequest p10;
		String[] altNames;
		String role, pin, subject, status = WAITING;
		Date notAfter;
		X509Certificate cert;
	}

	static final class Revocation {
		int serial;
		Request request;
		RevocationReason reason;
		boolean done;
	}

	private final String name;
	private final X509Certificate root, issuer;
	private final PrivateKey issuerKey;
	private final Map<Integer, Request> requests = new HashMap<>();
	private final Map<Integer, Revocation> revocations = new HashMap<>();
	private int lastSerial;

	static DFNCA get(String name) {
		return CAS.computeIfAbsent(name, DFNCA::new);
	}

	private DFNCA(String name) {
		this.name = name;
		try {
			// Each CA name gets a new root and issuing CA with fresh RSA keys the first time it is
			// used in each process. Certificates issued in an earlier run therefore do not chain
			// to the current root, unlike a real CA, whose root key stays the same.
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KeyPair rootKeys = kpg.generateKeyPair();
			KeyPair caKeys = kpg.generateKeyPair();
			X500Name rootDN = dn("Root CA");
			root = build(rootDN, rootDN, rootKeys.getPublic().getEncoded(), rootKeys.getPublic(), rootKeys.getPrivate(), years(20), true, null);
			issuer = build(rootDN, dn("Issuing CA"), caKeys.getPublic().getEncoded(), rootKeys.getPublic(), rootKeys.getPrivate(), years(10), true, null);
			issuerKey = caKeys.getPrivate();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot set up CA " + name, e);
		}
	}

	private X500Name dn(String cn) {
		return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "DE").addRDN(BCStyle.O, name).addRDN(BCStyle.CN, name + " " + cn).build();
	}

	private static Date years(int n) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, n);
		return cal.getTime();
	}

	private static X509Certificate build(X500Name issuerDN, X500Name subjectDN, byte[] spki, PublicKey issuerPub, PrivateKey signKey, Date notAfter, boolean ca, GeneralNames san) throws Exception {
		SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(spki);
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(issuerDN, new BigInteger(64, RND).setBit(63), new Date(), notAfter, subjectDN, info);
		b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(info));
		b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(issuerPub));
		if (ca) {
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		}
		if (san != null) {
			b.addExtension(Extension.subjectAlternativeName, false, san);
		}
		X509CertificateHolder h = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signKey));
		return new JcaX509CertificateConverter().getCertificate(h);
	}

	/** Alternative names as "type:value"; refuses unknown types. */
	static GeneralNames altNames(String[] names) {
		if (names == null || names.length == 0) {
			return null;
		}
		GeneralName[] g = new GeneralName[names.length];
		for (int i = 0; i < names.length; i++) {
			String n = names[i];
			String v = n.substring(n.indexOf(':') + 1);
			g[i] = switch (n.substring(0, Math.max(n.indexOf(':'), 0))) {
				case "email" -> new GeneralName(GeneralName.rfc822Name, v);
				case "DNS" -> new GeneralName(GeneralName.dNSName, v);
				case "IP" -> new GeneralName(GeneralName.iPAddress, v);
				case "URI" -> new GeneralName(GeneralName.uniformResourceIdentifier, v);
				case "Microsoft_UPN" -> new GeneralName(GeneralName.otherName, new OtherName(UPN, new DERUTF8String(v)));
				default -> throw new IllegalArgumentException("Unsupported alternative name " + n);
			};
		}
		return new GeneralNames(g);
	}

	static String pem(Object o) throws IOException {
		StringWriter sw = new StringWriter();
		try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
			w.writeObject(o);
		}
		return sw.toString();
	}

	/** True when pkcs7Pem is a detached CMS signature over raw made by raCert. */
	private static boolean signedBy(byte[] raw, String pkcs7Pem, X509Certificate raCert) {
		try (PEMParser p = new PEMParser(new StringReader(pkcs7Pem))) {
			CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(raw), (ContentInfo) p.readObject());
			X509CertificateHolder ra = new JcaX509CertificateHolder(raCert);
			boolean ok = !sd.getSignerInfos().getSigners().isEmpty();
			for (SignerInformation si : sd.getSignerInfos().getSigners()) {
				ok &= si.getSID().match(ra) && si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(raCert));
			}
			return ok;
		} catch (Exception e) {
			return false;
		}
	}

	static boolean validSignature(PKCS10CertificationRequest p10) {
		try {
			return p10.isSignatureValid(new JcaContentVerifierProviderBuilder().build(p10.getSubjectPublicKeyInfo()));
		} catch (Exception e) {
			return false;
		}
	}

	DFNCERTTypesCAInfo caInfo(int raId) throws IOException {
		DFNCERTTypesRAInfo ra = new DFNCERTTypesRAInfo(raId, name, new String[] { "O=" + name + ",C=DE" });
		return new DFNCERTTypesCAInfo(ROLES.clone(), new String[] { pem(issuer), pem(root) }, new DFNCERTTypesRAInfo[] { ra });
	}

	synchronized int newRequest(int raId, PKCS10CertificationRequest p10, String[] altNames, String role, String pin, String subject) {
		Request r = new Request();
		r.serial = ++lastSerial;
		r.raId = raId;
		r.p10 = p10;
		r.altNames = altNames;
		r.role = role;
		r.pin = pin;
		r.subject = subject;
		requests.put(r.serial, r);
		return r.serial;
	}

	private static <T> T find(Map<Integer, T> map, int serial) throws IOException {
		T t = map.get(serial);
		if (t == null) {
			throw new IOException("Unknown serial " + serial);
		}
		return t;
	}

	synchronized Request request(int serial) throws IOException {
		return find(requests, serial);
	}

	synchronized Request requestByCert(BigInteger certSerial) throws IOException {
		return requests.values().stream().filter(r -> r.cert != null && r.cert.getSerialNumber().equals(certSerial)).findFirst()
			.orElseThrow(() -> new IOException("Unknown certificate serial " + certSerial));
	}

	/** The checks of the public interface: RA id and PIN must match the request's. */
	static Request checked(Request r, int raId, String pin) throws IOException {
		if (r.raId != raId || !r.pin.equals(pin)) {
			throw new IOException("Wrong RA id or PIN for request " + r.serial);
		}
		return r;
	}

	synchronized DFNCERTTypesRequestInfo info(Request r) {
		DFNCERTTypesRequestParameters p = new DFNCERTTypesRequestParameters();
		p.setSubject(r.subject);
		p.setNotAfter(r.notAfter);
		return new DFNCERTTypesRequestInfo(r.status, p);
	}

	synchronized String certificatePEM(Request r) throws IOException {
		return r.cert == null ? "" : pem(r.cert);
	}

	synchronized int waitingCount() {
		return (int) requests.values().stream().filter(r -> r.status.equals(WAITING)).count();
	}

	synchronized void setParameters(Request r, DFNCERTTypesRequestParameters p) throws IOException {
		if (!r.status.equals(WAITING)) {
			throw new IOException("Request " + r.serial + " is " + r.status);
		}
		r.subject = p.getSubject();
		r.notAfter = p.getNotAfter();
	}

	synchronized byte[] render(Request r) throws IOException {
		StringBuilder s = new StringBuilder();
		s.append("serial=").append(r.serial).append("\nsubject=").append(r.subject);
		s.append("\nnotAfter=").append(r.notAfter == null ? "" : r.notAfter.getTime()).append("\nrole=").append(r.role);
		for (String a : r.altNames) {
			s.append("\naltName=").append(a);
		}
		s.append("\npkcs10=").append(Base64.toBase64String(r.p10.getEncoded())).append('\n');
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Approves and issues at once when raw is the current rendering and signed by raCert. */
	synchronized boolean approve(Request r, byte[] raw, String pkcs7Pem, X509Certificate raCert) throws IOException {
		if (!r.status.equals(WAITING) || !Arrays.equals(raw, render(r)) || !signedBy(raw, pkcs7Pem, raCert)) {
			return false;
		}
		try {
			// The subject is read as an RFC 2253 string, as X500Principal.getName() writes it.
			X500Name subjectDN = X500Name.getInstance(new X500Principal(r.subject).getEncoded());
			X500Name issuerDN = X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
			Date notAfter = r.notAfter != null ? r.notAfter : years(3);
			r.cert = build(issuerDN, subjectDN, r.p10.getSubjectPublicKeyInfo().getEncoded(), issuer.getPublicKey(), issuerKey, notAfter, false, altNames(r.altNames));
		} catch (Exception e) {
			throw new IOException("Certificate production failed for request " + r.serial, e);
		}
		r.status = "APPROVED";
		return true;
	}

	synchronized int newRevocation(Request r, RevocationReason reason) {
		Revocation v = new Revocation();
		v.serial = ++lastSerial;
		v.request = r;
		v.reason = reason;
		revocations.put(v.serial, v);
		return v.serial;
	}

	synchronized Revocation revocation(int serial) throws IOException {
		return find(revocations, serial);
	}

	static byte[] render(Revocation v) {
		String s = "revocation=" + v.serial + "\ncertSerial=" + v.request.cert.getSerialNumber() + "\nreason=" + v.reason + "\n";
		return s.getBytes(StandardCharsets.UTF_8);
	}

	synchronized boolean approveRevocation(Revocation v, byte[] raw, String pkcs7Pem, X509Certificate raCert) {
		if (v.done || !Arrays.equals(raw, render(v)) || !signedBy(raw, pkcs7Pem, raCert)) {
			return false;
		}
		v.done = true;
		// Revoking here only marks the request REVOKED, and no CRL or OCSP status is produced. A
		// real CA publishes the revoked certificate's serial in its revocation status.
		v.request.status = "REVOKED";
		return true;
	}
}
