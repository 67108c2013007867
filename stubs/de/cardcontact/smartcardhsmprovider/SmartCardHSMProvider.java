// Stand-in for the SmartCard-HSM JCE provider, written for this project: offers the KeyStore
// "SmartCardHSMKeyStore" and the KeyPairGenerator "EC//ECDSA-SHA-1" of the emulated token it is bound
// to, and the Signature "SHA256withRSA", handed on to the JDK. Keys are ordinary software keys.
package de.cardcontact.smartcardhsmprovider;

import de.cardcontact.opencard.service.smartcardhsm.EmulatedToken;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

public class SmartCardHSMProvider extends Provider {
	private final EmulatedToken token;

	/**
	 * Makes a provider not bound to a card, offering only the Signature. The flag has no effect here.
	 */
	public SmartCardHSMProvider(String name, boolean flag) {
		this(name, (EmulatedToken) null);
	}

	/**
	 * Makes a provider bound to the token of a connected card.
	 */
	public SmartCardHSMProvider(SmartCardHSMCardService cardService) {
		this("SmartCardHSM", cardService.getToken());
	}

	private SmartCardHSMProvider(String name, EmulatedToken token) {
		super(name, "1.0", "SmartCard-HSM stand-in" + (token == null ? "" : " for token " + token.getName()));
		this.token = token;
		add("Signature", "SHA256withRSA");
		if (token != null) {
			add("KeyStore", "SmartCardHSMKeyStore");
			add("KeyPairGenerator", "EC//ECDSA-SHA-1");
		}
	}

	private void add(String type, String algorithm) {
		putService(new Service(this, type, algorithm, SmartCardHSMProvider.class.getName() + "$" + type, null, null) {
			@Override
			public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
				switch (type) {
				case "KeyStore":
					return new TokenKeyStore(token);
				case "KeyPairGenerator":
					return new TokenKeyPairGenerator(token);
				default:
					return new RSASignature();
				}
			}
		});
	}

	static class TokenKeyStore extends KeyStoreSpi {
		private final EmulatedToken token;

		TokenKeyStore(EmulatedToken token) {
			this.token = token;
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return token.getKey(alias);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			Certificate cert = token.getCertificate(alias);
			return token.isKeyEntry(alias) && cert != null ? new Certificate[] { cert } : null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return token.getCertificate(alias);
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return token.getCreationDate(alias);
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Keys can only be generated on the token");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Keys can only be generated on the token");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			token.setCertificate(alias, cert);
		}

		@Override
		public void engineDeleteEntry(String alias) {
			token.delete(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(token.aliases());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return token.containsAlias(alias);
		}

		@Override
		public int engineSize() {
			return token.aliases().size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return token.isKeyEntry(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return token.containsAlias(alias) && !token.isKeyEntry(alias);
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			for (String alias : token.aliases()) {
				if (cert.equals(token.getCertificate(alias))) {
					return alias;
				}
			}
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) throws IOException {
			throw new IOException("The token keeps its entries itself");
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
			// The token is connected and its PIN given already
		}
	}

	static class TokenKeyPairGenerator extends KeyPairGeneratorSpi {
		private final EmulatedToken token;
		private String label;
		private ECGenParameterSpec curve;

		TokenKeyPairGenerator(EmulatedToken token) {
			this.token = token;
		}

		@Override
		public void initialize(int keysize, SecureRandom random) {
			throw new InvalidParameterException("Initialize with a SmartCardHSMParameterSpec");
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			if (!(params instanceof SmartCardHSMParameterSpec spec) || !(spec.getKeySpec() instanceof SmartCardHSMECPrivateKeySpec keySpec)) {
				throw new InvalidAlgorithmParameterException("SmartCardHSMParameterSpec with SmartCardHSMECPrivateKeySpec expected");
			}
			label = spec.getLabel();
			curve = keySpec.getCurve();
		}

		@Override
		public KeyPair generateKeyPair() {
			if (label == null) {
				throw new IllegalStateException("Not initialized");
			}
			try {
				return token.generateECKey(label, curve);
			} catch (GeneralSecurityException e) {
				throw new ProviderException("Key generation failed", e);
			}
		}
	}

	static class RSASignature extends SignatureSpi {
		private final Signature delegate;

		RSASignature() throws NoSuchAlgorithmException {
			Signature sig = null;
			Provider[] providers = Security.getProviders("Signature.SHA256withRSA");
			for (Provider p : providers == null ? new Provider[0] : providers) {
				if (!(p instanceof SmartCardHSMProvider)) {
					sig = Signature.getInstance("SHA256withRSA", p);
					break;
				}
			}
			if (sig == null) {
				throw new NoSuchAlgorithmException("No SHA256withRSA to hand on to");
			}
			delegate = sig;
		}

		@Override
		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			delegate.initVerify(publicKey);
		}

		@Override
		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			delegate.initSign(privateKey);
		}

		@Override
		protected void engineUpdate(byte b) throws SignatureException {
			delegate.update(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			delegate.update(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			return delegate.sign();
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			return delegate.verify(sigBytes);
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new InvalidParameterException("No parameters");
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new InvalidParameterException("No parameters");
		}
	}
}
