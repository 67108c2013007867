/*
 * Tests CreateRAAction in two ways. First, it calls its private importCertificateChain through
 * reflection with chains whose first certificate is not properly issued by the root in the chain.
 * Second, it runs the whole create-RA request twice through TestServer's HTTP API for one trust
 * center. The second run must report an update and leave exactly one of each role, role
 * assignment, signer, DFNPKI subject and certificate, with the trust center's RA list extended
 * once. Keys and certificates come from UtilsTest's helpers.
 */
package org.obleria.dfn.connector.pkidm.action;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.dfn.connector.TestServer;
import org.obleria.dfn.connector.pkidm.Utils;
import org.obleria.dfn.connector.pkidm.UtilsTest;
import org.obleria.dfn.connector.pkidm.servicerequest.CreateDFNPKIRegistrationAuthorityServiceRequest;
import org.obleria.pkidb.dto.ServiceRequestDTO;

public class CreateRAActionTest {
	static final ObjectMapper mapper = new ObjectMapper();

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	static String pem(X509Certificate c) throws Exception {
		// The MIME encoder breaks the Base64 into 76-character lines separated by CRLF, while the
		// armour lines end in a plain newline.
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(c.getEncoded()) + "\n-----END CERTIFICATE-----\n";
	}

	/**
	 * Expects exactly one row; the test also uses it to read a signer id.
	 */
	static long query(String sql, Object arg) {
		return TestServer.jdbi.withHandle(h -> h.createQuery(sql).bind(0, arg).mapTo(Long.class).one());
	}

	@Test
	void chainImportNeedsIssuerInChain() throws Exception {
		ServiceRequestDTO dto = new ServiceRequestDTO();
		// The unique name keeps this request's RA apart from those of other runs.
		dto.setContent("{\"name\":\"chain-" + UUID.randomUUID() + "\",\"raId\":60}");
		CreateRAAction action = new CreateRAAction(new CreateDFNPKIRegistrationAuthorityServiceRequest(dto), 1L);
		// The method is private, so it is looked up by its exact parameter types (String[], long)
		// and opened with setAccessible.
		Method m = CreateRAAction.class.getDeclaredMethod("importCertificateChain", String[].class, long.class);
		m.setAccessible(true);
		KeyPair ca = UtilsTest.keys(), other = UtilsTest.keys();
		String caDN = UtilsTest.dn(), otherDN = UtilsTest.dn();
		String root = pem(UtilsTest.cert(caDN, ca, caDN, ca.getPublic(), 10, true));
		// the issuer is known to the database, but not part of the chain
		Utils.importCertificate(UtilsTest.cert(otherDN, other, otherDN, other.getPublic(), 10, true), null, false, 0);
		String foreign = pem(UtilsTest.cert(otherDN, other, UtilsTest.dn(), UtilsTest.keys().getPublic(), 10, true));
		// names the root's key as issuer, but is signed by another key
		String forged = pem(UtilsTest.cert(caDN, new KeyPair(ca.getPublic(), other.getPrivate()), UtilsTest.dn(), UtilsTest.keys().getPublic(), 10, true));
		// The array and the long are two arguments, so invoke passes the String[] as one parameter
		// instead of spreading it. Exceptions from the method arrive wrapped in
		// InvocationTargetException, so the cause is checked.
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> m.invoke(action, new String[] { foreign, root }, 1L));
		assertInstanceOf(CertificateException.class, e.getCause());
		e = assertThrows(InvocationTargetException.class, () -> m.invoke(action, new String[] { forged, root }, 1L));
		assertInstanceOf(SignatureException.class, e.getCause());
	}

	static JsonNode createRA(long tc, String name) throws Exception {
		String body = "{\"process\":\"CreateDFNPKIRegistrationAuthorityServiceRequest\",\"originatorId\":1,\"recipientId\":" + tc
				+ ",\"content\":{\"trustCenter\":" + tc + ",\"name\":\"" + name + "\",\"description\":\"d\",\"raId\":60}}";
		// Creating the request returns its id as JSON.
		long id = mapper.readTree(TestServer.send("/api/sr", body).body()).get("id").asLong();
		// The action is only accepted (202) here. The request is read back after the /rt/ra1 call,
		// given the PIN, reports it done.
		assertEquals(202, TestServer.send("/api/sr/" + id, "{\"action\":\"action.createra\",\"user\":1}").statusCode());
		String report = TestServer.send("/rt/ra1", TestServer.PIN).body();
		assertTrue(report.contains("SR " + id + ": done"), report);
		return mapper.readTree(TestServer.send("/api/sr/" + id, null).body());
	}

	@Test
	void rerunAddsNoDuplicates() throws Exception {
		String name = "CA-" + UUID.randomUUID();
		// Sets up an operators role and a TrustCenter subject whose dfnpkiRA list already holds 7,
		// so the test can check that the list is extended rather than replaced.
		long tc = TestServer.jdbi.withHandle(h -> {
			long role = h.createUpdate("INSERT INTO roles (name) VALUES (?)").bind(0, name + " operators").executeAndReturnGeneratedKeys("id").mapTo(Long.class).one();
			return h.createUpdate("INSERT INTO subjects (type, name, managedByRoleId, content) VALUES ('TrustCenter', ?, ?, '{\"dfnpkiRA\":[7]}')")
					.bind(0, name).bind(1, role).executeAndReturnGeneratedKeys("id").mapTo(Long.class).one();
		});
		assertEquals("Registration Authority created", createRA(tc, name).get("statusInfo").asText());
		JsonNode sr = createRA(tc, name);
		assertEquals("Registration Authority updated", sr.get("statusInfo").asText());
		// The second run must also leave the request at lifeCycle 11.
		assertEquals(11, sr.get("lifeCycle").asInt());

		// The RA takes the trust center's name plus "#" and the raId 60 from the request content.
		String raName = name + "#60";
		assertEquals(1, query("SELECT COUNT(*) FROM roles WHERE name = ?", raName + " Registration Officer"));
		assertEquals(1, query("SELECT COUNT(*) FROM assigned_roles a JOIN roles r ON a.roleId = r.id WHERE r.name = ?", raName + " Registration Officer"));
		assertEquals(1, query("SELECT COUNT(*) FROM signers WHERE name = ?", raName));
		assertEquals(1, query("SELECT COUNT(*) FROM subjects WHERE type = 'DFNPKI' AND name = ?", name));
		assertEquals(1, query("SELECT COUNT(*) FROM certificates c JOIN signers s ON c.holderId = s.holderId WHERE s.name = ?", raName));
		long signer = query("SELECT id FROM signers WHERE name = ?", raName);
		String content = TestServer.jdbi.withHandle(h -> h.createQuery("SELECT content FROM subjects WHERE id = ?").bind(0, tc).mapTo(String.class).one());
		// After two runs the new signer id appears once, after the 7 that was already there.
		assertEquals("[7," + signer + "]", mapper.readTree(content).get("dfnpkiRA").toString());
	}
}
