// Stand-in for the DFN-PKI SOAP client library (and the CA service behind it), written for this project.
package de.dfncert.soap;

import de.dfncert.enums.RevocationReason;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

/** The RA interface of a CA; every call is refused unless an RA certificate was loaded. */
public class DFNCERTRegistration {
	private final DFNCA ca;
	private final X509Certificate raCert;

	/** raCert is null while the client has not loaded an RA from a keystore. */
	public DFNCERTRegistration(String caName, X509Certificate raCert) {
		this.ca = DFNCA.get(caName);
		this.raCert = raCert;
	}

	private DFNCA ca() throws IOException {
		if (raCert == null) {
			throw new IOException("Not authenticated: load an RA from a keystore first");
		}
		return ca;
	}

	public DFNCERTTypesCAStatus getCAStatus() throws IOException {
		return new DFNCERTTypesCAStatus(ca().waitingCount());
	}

	public DFNCERTTypesRequestInfo getRequestInfo(int serial) throws IOException {
		return ca().info(ca.request(serial));
	}

	public void setRequestParameters(int serial, DFNCERTTypesRequestParameters p) throws IOException {
		ca().setParameters(ca.request(serial), p);
	}

	public byte[] getRawRequest(int serial) throws IOException {
		return ca().render(ca.request(serial));
	}

	public boolean approveRequest(int serial, byte[] raw, String pkcs7Pem) throws IOException {
		return ca().approve(ca.request(serial), raw, pkcs7Pem, raCert);
	}

	public int newRevocationRequest(BigInteger certSerial, RevocationReason reason) throws IOException {
		return ca().newRevocation(ca.requestByCert(certSerial), reason);
	}

	public byte[] getRawRevocationRequest(int serial) throws IOException {
		return DFNCA.render(ca().revocation(serial));
	}

	public boolean approveRevocationRequest(int serial, byte[] raw, String pkcs7Pem) throws IOException {
		return ca().approveRevocation(ca.revocation(serial), raw, pkcs7Pem, raCert);
	}
}
