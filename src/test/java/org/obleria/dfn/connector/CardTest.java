/*
 * Tests the card session at /rt/ra1. Actions posted to the API answer 202 and wait in a queue.
 * Posting the token PIN runs them, and the response reports each request's outcome. The tests
 * cover a failing createra, a plain cardaction, key generation with a certificate on the emulated
 * token, and the rows a successful createra leaves, which Seed.ra makes once and shares.
 */
package org.obleria.dfn.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import com.fasterxml.jackson.databind.JsonNode;

import de.cardcontact.opencard.service.smartcardhsm.EmulatedToken;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The card session at /rt and the card actions of the RA request.
 */
public class CardTest {
	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * A createra without a trust center fails: the session reports it and empties its queue.
	 */
	@Test
	void waitingActionRunsWhenTheTokenConnectsWithItsPin() throws Exception {
		// With a null recipient there is no trust center, yet the action is still queued with 202.
		// The failure text shows the null id as SubjectFactoryRegistry.getById formats it.
		long id = Seed.create(Seed.RA, null, Seed.RA_CONTENT.formatted(0));
		assertEquals(202, Seed.act(id, "action.createra", null).statusCode());
		// A wrong PIN is refused with 403 and must leave the queued action in place, since runCard
		// afterwards still finds its line.
		assertEquals(403, TestServer.send("/rt/ra1", "654321").statusCode());
		Seed.runCard("failed: No subject with id null", id);
		// Connecting again shows that the failed action was dropped, not kept for another run.
		assertEquals("No actions waiting", TestServer.send("/rt/ra1", TestServer.PIN).body().trim());
	}

	@Test
	void cardActionConnectsToTheCa() throws Exception {
		long id = Seed.create(Seed.RA, null, Seed.RA_CONTENT.formatted(0));
		assertEquals(202, Seed.act(id, "cardaction", null).statusCode());
		Seed.runCard("done", id);
	}

	@Test
	void genKeyAndCertLeavesAnAttestedKeyOnTheToken() throws Exception {
		long id = Seed.create(Seed.RA, null, Seed.RA_CONTENT.formatted(0));
		assertEquals(202, Seed.act(id, "genkeyandcert", null).statusCode());
		Seed.runCard("done", id);
		// Reopens the emulated token with the PIN to see what the action left: a key entry under
		// alias MyECDSA and a certificate with the subject the action sets.
		EmulatedToken token = EmulatedToken.connect("ra1", TestServer.PIN);
		assertTrue(token.isKeyEntry("MyECDSA"));
		X509Certificate cert = assertInstanceOf(X509Certificate.class, token.getCertificate("MyECDSA"));
		assertEquals(new X500Principal("CN=Test Client Certificate, O=CardContact, C=DE"), cert.getSubjectX500Principal());
		// Signing with the token's key and verifying with the certificate proves the two belong
		// together, not merely that both exist.
		byte[] data = "data".getBytes(StandardCharsets.UTF_8);
		Signature s = Signature.getInstance("SHA256withECDSA");
		s.initSign(token.getKey("MyECDSA"));
		s.update(data);
		byte[] sig = s.sign();
		s.initVerify(cert);
		s.update(data);
		assertTrue(s.verify(sig), "certificate does not match the key");
	}

	@Test
	void createRaStoresTheRa() throws Exception {
		// Seed.ra runs createra at most once per JVM; this test only checks what that run stored.
		Seed.ra();
		JsonNode sr = Seed.sr(Seed.raSr);
		// lifeCycle 11 comes with the status text the action sets on success.
		assertEquals(11, sr.get("lifeCycle").asInt());
		assertEquals("Registration Authority created", sr.get("statusInfo").asText());
		long subject = Seed.one("SELECT id FROM subjects WHERE type = 'DFNPKI' AND name = 'test-client1-ca'");
		// CA chain: the issuing CA's holder belongs to the subject, its parent holds the root
		String chain = "SELECT h.id FROM holders h JOIN certificates c ON c.id = h.certificateId WHERE c.serviceRequestId = ? AND ";
		long issuing = Seed.one(chain + "h.subjectId = ?", Seed.raSr, subject);
		// The issuing holder's parentId must be the holder with no parent for the same request,
		// which is the root. Seed.one fails if a query finds zero rows or several.
		assertEquals(Seed.one("SELECT parentId FROM holders WHERE id = ?", issuing), Seed.one(chain + "h.parentId IS NULL", Seed.raSr));
		// The role name is the RA name, '#', the raId 60 from RA_CONTENT and ' Registration
		// Officer'. Subject 1 is the originator that Seed.create sends.
		long role = Seed.one("SELECT id FROM roles WHERE name = 'test-client1-ca#60 Registration Officer'");
		assertEquals(1, Seed.one("SELECT COUNT(*) FROM assigned_roles WHERE roleId = ? AND subjectId = 1", role));
		// The signer made for the RA belongs to the issuing holder, and its JSON carries the raID
		// and the officer role id.
		JsonNode ra = Seed.JSON.readTree(Seed.text("SELECT content FROM signers WHERE id = ? AND holderId = ?", Seed.signer, issuing));
		assertEquals(60, ra.get("raID").asInt());
		assertEquals(role, ra.get("raRoleId").asLong());
		JsonNode tc = Seed.JSON.readTree(Seed.text("SELECT content FROM subjects WHERE id = ?", Seed.tc));
		// The trust center's content lists the signer id in its dfnpkiRA array, e.g. [5] for
		// signer 5.
		assertEquals("[" + Seed.signer + "]", String.valueOf(tc.get("dfnpkiRA")));
	}
}
