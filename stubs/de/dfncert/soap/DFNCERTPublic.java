// Stand-in for the DFN-PKI SOAP client library (and the CA service behind it), written for this project.
package de.dfncert.soap;

import de.dfncert.enums.RevocationReason;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/** The public interface of a CA: no RA authentication, requests are guarded by the holder's PIN. */
public class DFNCERTPublic {
	private final DFNCA ca;

	public DFNCERTPublic(String caName) {
		ca = DFNCA.get(caName);
	}

	public DFNCERTTypesCAInfo getCAInfo(int raId) throws IOException {
		return ca.caInfo(raId);
	}

	/** Returns the request serial; refuses bad PKCS#10 signatures, unknown roles and alternative name types. */
	public int newRequest(int raId, String pkcs10Pem, String[] altNames, String role, String pin, String name, String email, String orgUnit, boolean publish, String subjectDN) throws IOException {
		Object p10 = new PEMParser(new StringReader(pkcs10Pem)).readObject();
		if (!(p10 instanceof PKCS10CertificationRequest) || !DFNCA.validSignature((PKCS10CertificationRequest) p10)) {
			throw new IOException("Invalid PKCS#10 request");
		}
		if (!Arrays.asList(DFNCA.ROLES).contains(role)) {
			throw new IOException("Unknown role " + role);
		}
		String[] names = altNames == null ? new String[0] : altNames.clone();
		DFNCA.altNames(names);
		return ca.newRequest(raId, (PKCS10CertificationRequest) p10, names, role, pin, subjectDN);
	}

	public DFNCERTTypesRequestInfo getRequestInfo(int raId, int serial, String pin) throws IOException {
		return ca.info(DFNCA.checked(ca.request(serial), raId, pin));
	}

	/** The issued certificate as PEM, or "" while it is not produced. */
	public String getCertificateByRequestSerial(int raId, int serial, String pin) throws IOException {
		return ca.certificatePEM(DFNCA.checked(ca.request(serial), raId, pin));
	}

	public int newRevocationRequest(int raId, BigInteger certSerial, RevocationReason reason, String pin) throws IOException {
		return ca.newRevocation(DFNCA.checked(ca.requestByCert(certSerial), raId, pin), reason);
	}
}
