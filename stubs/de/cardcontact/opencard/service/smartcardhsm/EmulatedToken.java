/*
 * Stand-in for a SmartCard-HSM token, written for this project. A token is the PKCS#12 file
 * tokens/<name>.p12 under the user directory (env USERDIR, else system property user.dir); the
 * file's password is the token's PIN. The card's issuer puts the RA's RSA key and certificate
 * there under an alias containing RAID, e.g.
 *
 *   keytool -genkeypair -alias RAID60 -keyalg RSA -keysize 2048 -dname "CN=RA Operator" \
 *       -storetype PKCS12 -keystore tokens/ra1.p12 -storepass 123456
 *
 * PKCS#12 (keytool included) folds aliases to lower case, so the token shows the file's aliases
 * in upper case (RAID60 above). The file is read at the token's first connection and the token is
 * kept in memory for the process's run; later connections must give the same PIN. At the first
 * connection the token gets a device issuer CA certificate, issued by the TrustStore root, and a
 * device authentication certificate under it (EC P-256). Keys generated on the token come with a
 * CardVerifiableCertificate signed by the device authentication key. Changes stay in memory only.
 */
package de.cardcontact.opencard.service.smartcardhsm;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.TrustStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmulatedToken {
	static final Logger logger = LoggerFactory.getLogger(EmulatedToken.class);

	public static final String DEVICE_ISSUER = "DeviceIssuerCertificate";
	public static final String DEVICE_AUTHENTICATION = "DeviceAuthenticationCertificate";

	private static final Map<String, EmulatedToken> tokens = new HashMap<>();

	private record Entry(PrivateKey key, Certificate certificate) {
	}

	private final String name;
	private final byte[] pin;
	private final Map<String, Entry> entries = new LinkedHashMap<>();
	private final PrivateKey deviceKey;
	private final String deviceCHR;
	private final Date connected = new Date();

	private EmulatedToken(String name, String pin, File file) throws IOException, GeneralSecurityException {
		this.name = name;
		this.pin = pin.getBytes(StandardCharsets.UTF_8);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, pin.toCharArray());
		} catch (IOException e) {
			if (e.getCause() instanceof UnrecoverableKeyException) {
				throw new SecurityException("Wrong PIN for token " + name);
			}
			throw e;
		}
		for (String alias : Collections.list(ks.aliases())) {
			PrivateKey key = ks.isKeyEntry(alias) ? (PrivateKey) ks.getKey(alias, pin.toCharArray()) : null;
			entries.put(alias.toUpperCase(Locale.ROOT), new Entry(key, ks.getCertificate(alias)));
		}

		KeyPair issuer = newKeyPair(new ECGenParameterSpec("secp256r1"));
		CardVerifiableCertificate dica = TrustStore.getInstance().issue("DICA-" + name, (ECPublicKey) issuer.getPublic());
		KeyPair device = newKeyPair(new ECGenParameterSpec("secp256r1"));
		deviceCHR = "DEVAUT-" + name;
		CardVerifiableCertificate devaut = CardVerifiableCertificate.sign(deviceCHR, (ECPublicKey) device.getPublic(), dica.getCertificateHolderReference(), issuer.getPrivate());
		deviceKey = device.getPrivate();
		entries.put(DEVICE_ISSUER, new Entry(null, dica));
		entries.put(DEVICE_AUTHENTICATION, new Entry(null, devaut));
	}

	/**
	 * Connects the named token with the PIN, reading its file at the first connection. Returns null if
	 * there is no such token; throws SecurityException if the PIN is wrong.
	 */
	public static synchronized EmulatedToken connect(String name, String pin) throws IOException, GeneralSecurityException {
		EmulatedToken token = tokens.get(name);
		if (token != null) {
			if (!MessageDigest.isEqual(token.pin, pin.getBytes(StandardCharsets.UTF_8))) {
				throw new SecurityException("Wrong PIN for token " + name);
			}
			return token;
		}
		if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) {
			return null;
		}
		String userDir = System.getenv("USERDIR");
		if (userDir == null) {
			userDir = System.getProperty("user.dir");
		}
		File file = new File(userDir, "tokens/" + name + ".p12");
		if (!file.isFile()) {
			return null;
		}
		token = new EmulatedToken(name, pin, file);
		tokens.put(name, token);
		logger.info("Token {} read from {}", name, file);
		return token;
	}

	private static KeyPair newKeyPair(ECGenParameterSpec curve) throws GeneralSecurityException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(curve);
		return kpg.generateKeyPair();
	}

	public String getName() {
		return name;
	}

	public synchronized List<String> aliases() {
		return new ArrayList<>(entries.keySet());
	}

	public synchronized boolean containsAlias(String alias) {
		return entries.containsKey(alias);
	}

	public synchronized boolean isKeyEntry(String alias) {
		Entry e = entries.get(alias);
		return e != null && e.key() != null;
	}

	public synchronized PrivateKey getKey(String alias) {
		Entry e = entries.get(alias);
		return e == null ? null : e.key();
	}

	public synchronized Certificate getCertificate(String alias) {
		Entry e = entries.get(alias);
		return e == null ? null : e.certificate();
	}

	public synchronized Date getCreationDate(String alias) {
		return entries.containsKey(alias) ? connected : null;
	}

	/**
	 * Replaces the certificate of the key or certificate under alias, or adds a certificate entry.
	 */
	public synchronized void setCertificate(String alias, Certificate certificate) {
		Entry e = entries.get(alias);
		entries.put(alias, new Entry(e == null ? null : e.key(), certificate));
	}

	public synchronized void delete(String alias) {
		entries.remove(alias);
	}

	/**
	 * Generates an EC key under label, replacing any entry there, with a certificate attesting it.
	 */
	public synchronized KeyPair generateECKey(String label, ECGenParameterSpec curve) throws GeneralSecurityException {
		KeyPair kp = newKeyPair(curve);
		CardVerifiableCertificate cvc = CardVerifiableCertificate.sign(name + "-" + label, (ECPublicKey) kp.getPublic(), deviceCHR, deviceKey);
		entries.put(label, new Entry(kp.getPrivate(), cvc));
		logger.info("Generated {} key {} on token {}", curve.getName(), label, name);
		return kp;
	}
}
