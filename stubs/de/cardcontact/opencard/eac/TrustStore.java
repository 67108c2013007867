// Stand-in for CardContact's store of trusted CVC roots, written for this project: holds one root of its own,
// made at first use and kept in memory for the process's run, which issues the tokens' device issuer certificates.
package de.cardcontact.opencard.eac;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

public class TrustStore {
	private static TrustStore instance;

	private final KeyPair rootKey;
	private final CardVerifiableCertificate root;

	private TrustStore() throws GeneralSecurityException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(new ECGenParameterSpec("secp256r1"));
		rootKey = kpg.generateKeyPair();
		root = CardVerifiableCertificate.sign("ROOTCA00001", (ECPublicKey) rootKey.getPublic(), "ROOTCA00001", rootKey.getPrivate());
	}

	public static synchronized TrustStore getInstance() {
		if (instance == null) {
			try {
				instance = new TrustStore();
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("Could not make the root", e);
			}
		}
		return instance;
	}

	/**
	 * Returns the trusted certificate whose CHR is car, or null.
	 */
	public CardVerifiableCertificate getTrustedCertificate(String car) {
		return root.getCertificateHolderReference().equals(car) ? root : null;
	}

	/**
	 * Issues a certificate for chr and publicKey under the root.
	 */
	public CardVerifiableCertificate issue(String chr, ECPublicKey publicKey) throws GeneralSecurityException {
		return CardVerifiableCertificate.sign(chr, publicKey, root.getCertificateHolderReference(), rootKey.getPrivate());
	}
}
