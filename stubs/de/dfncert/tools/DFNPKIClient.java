// Stand-in for the DFN-PKI SOAP client library (and the CA service behind it), written for this project.
package de.dfncert.tools;

import de.dfncert.soap.DFNCERTDomains;
import de.dfncert.soap.DFNCERTPublic;
import de.dfncert.soap.DFNCERTRegistration;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/** Client for one CA; the CA is created in-process at its first use. */
public class DFNPKIClient {
	private final String caName;
	private final DFNCERTPublic pub;
	private final DFNCERTDomains domains = new DFNCERTDomains();
	private volatile DFNCERTRegistration registration;

	public DFNPKIClient(String caName) {
		this.caName = caName;
		pub = new DFNCERTPublic(caName);
		registration = new DFNCERTRegistration(caName, null);
	}

	public DFNCERTPublic getPublic() {
		return pub;
	}

	public DFNCERTRegistration getRegistration() {
		return registration;
	}

	public DFNCERTDomains getDomains() {
		return domains;
	}

	/** Takes the RA key and certificate (the TLS client credentials) and opens the RA interface. */
	public void loadRAFromKeystore(KeyStore ks, String alias, char[] password) throws GeneralSecurityException {
		Key key = ks.getKey(alias, password);
		Certificate cert = ks.getCertificate(alias);
		if (!(key instanceof PrivateKey) || !(cert instanceof X509Certificate raCert)) {
			throw new KeyStoreException("No RA key and certificate under alias " + alias);
		}
		registration = new DFNCERTRegistration(caName, raCert);
	}
}
