/*
 * Tests how findRAAlias picks the RA entry from a key store. A key entry whose alias holds RAID
 * wins; otherwise the first key entry in the store's alias order is used; with no key entry it
 * throws NoSuchElementException. The stores are built in memory with one shared key and
 * certificate.
 */
package org.obleria.dfn.connector.pkidm.action;

import static org.junit.jupiter.api.Assertions.*;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.NoSuchElementException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.obleria.dfn.connector.pkidm.UtilsTest;

public class DFNRegistrationAuthorityActionTest {
	/**
	 * execute is overridden with an empty body, so only findRAAlias is exercised.
	 */
	final DFNRegistrationAuthorityAction action = new DFNRegistrationAuthorityAction(null, "findRAAlias") {
		@Override
		public void execute(SmartCardHSMProvider provider) {
		}
	};

	/** A keystore that keeps the case of aliases; "cert:" marks a certificate-only entry. */
	static KeyStore store(String... aliases) throws Exception {
		// BouncyCastle's PKCS12 store is used so that an alias such as RAID60 keeps the upper case
		// the assertions compare against.
		KeyStore ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
		// Loading with null creates an empty store, which must happen before any entry is set.
		ks.load(null, null);
		KeyPair k = UtilsTest.keys();
		Certificate c = UtilsTest.cert("CN=RA", k, "CN=RA", k.getPublic(), 1, false);
		for (String a : aliases) {
			if (a.startsWith("cert:")) {
				ks.setCertificateEntry(a.substring(5), c);
			} else {
				ks.setKeyEntry(a, k.getPrivate(), "p".toCharArray(), new Certificate[] { c });
			}
		}
		return ks;
	}

	@Test
	void raidKeyEntryIsPreferred() throws Exception {
		KeyStore ks = store("k1", "RAID60", "k2");
		// Checks that RAID60 is not enumerated first, so the next assertion proves a preference
		// and not plain order.
		assertNotEquals("RAID60", ks.aliases().nextElement());
		assertEquals("RAID60", action.findRAAlias(ks));
	}

	@Test
	void firstKeyEntryWithoutRAID() throws Exception {
		// RAID61 is a certificate-only entry, so its name alone must not make it the choice.
		KeyStore ks = store("cert:RAID61", "k1", "k2");
		String first = null;
		// The expected alias is taken from the store's own enumeration, which need not follow
		// insertion order.
		for (String a : Collections.list(ks.aliases())) {
			if (first == null && ks.isKeyEntry(a)) {
				first = a;
			}
		}
		assertEquals(first, action.findRAAlias(ks));
		// A store with only a certificate entry has no key entry to fall back on.
		assertThrows(NoSuchElementException.class, () -> action.findRAAlias(store("cert:RAID60")));
	}
}
