/*
 * Helpers the test classes share: HTTP calls to the service-request API and to the card session,
 * polling of a request's state, and single-value SQL queries. It also holds the one-time RA
 * set-up, whose trust center, RA request and signer ids it keeps in static fields. ra() is
 * synchronized and guarded by raSr, so repeated or concurrent callers share one set-up.
 */
package org.obleria.dfn.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Shared requests and state of the tests: the RA (trust center, RA request, action.createra) is set
 * up once per JVM, whichever test needs it first.
 */
final class Seed {
	static final ObjectMapper JSON = new ObjectMapper();
	static final String RA = "CreateDFNPKIRegistrationAuthorityServiceRequest";
	/**
	 * The %d takes the trust center id. The name and raId 60 give the signer name
	 * 'test-client1-ca#60' that ra() looks up.
	 */
	static final String RA_CONTENT = "{\"trustCenter\":%d,\"name\":\"test-client1-ca\",\"description\":\"Test RA\",\"raId\":60}";
	static long tc, raSr, signer;

	static synchronized void ra() throws Exception {
		TestServer.start();
		if (raSr == 0) {
			// Marked before any work, so a set-up that throws is not run again; later callers then
			// fail the signer check below.
			raSr = -1;
			// Inserts an operator role and a TrustCenter subject managed by it, with content '{}'.
			// createra later writes its RA signer into that subject's content.
			tc = TestServer.jdbi.withHandle(h -> {
				long role = h.createUpdate("INSERT INTO roles (name) VALUES ('Trust center operator')")
						.executeAndReturnGeneratedKeys("id").mapTo(Long.class).one();
				return h.createUpdate("INSERT INTO subjects (type, name, managedByRoleId, content) VALUES ('TrustCenter', 'DFN-PKI', :r, '{}')")
						.bind("r", role).executeAndReturnGeneratedKeys("id").mapTo(Long.class).one();
			});
			raSr = create(RA, tc, RA_CONTENT.formatted(tc));
			assertEquals(202, act(raSr, "action.createra", null).statusCode());
			runCard("done", raSr);
			signer = one("SELECT id FROM signers WHERE name = 'test-client1-ca#60'");
		}
		assertTrue(signer > 0, "RA set-up failed");
	}

	static long create(String process, Long recipient, String content) throws Exception {
		// Builds the JSON by concatenation: content goes in raw, and a null recipient prints as
		// JSON null.
		HttpResponse<String> r = TestServer.send("/api/sr", "{\"process\":\"" + process + "\",\"originatorId\":1,\"recipientId\":"
				+ recipient + ",\"content\":" + content + "}");
		assertEquals(200, r.statusCode(), r.body());
		return JSON.readTree(r.body()).get("id").asLong();
	}

	static HttpResponse<String> act(long id, String action, String args) throws Exception {
		// E.g. act(5, "action.approve", null) posts {"action":"action.approve","user":1}; args,
		// when given, is spliced in raw as JSON.
		return TestServer.send("/api/sr/" + id, "{\"action\":\"" + action + "\",\"user\":1" + (args == null ? "" : ",\"args\":" + args) + "}");
	}

	static JsonNode sr(long id) throws Exception {
		// A GET, because send adds no body when it gets null.
		return JSON.readTree(TestServer.send("/api/sr/" + id, null).body());
	}

	/**
	 * Connects the token, which runs the waiting card actions, and checks the lines of the service requests.
	 */
	static void runCard(String result, long... ids) throws Exception {
		// One POST of the PIN runs every waiting action. Each id must then appear in the report as
		// 'SR <id>: <result>'.
		String report = TestServer.send("/rt/ra1", TestServer.PIN).body();
		for (long id : ids) {
			assertTrue(report.contains("SR " + id + ": " + result), report);
		}
	}

	/**
	 * Waits up to 40 s for the retrieval thread to commit a life cycle and status.
	 */
	static void await(long id, int lifeCycle, String status) throws Exception {
		String want = lifeCycle + " " + status;
		String state = state(id);
		// 80 polls 500 ms apart give the 40 s. The state is read once before the loop, so a state
		// already reached returns without sleeping.
		for (int i = 0; i < 80 && !want.equals(state); i++) {
			Thread.sleep(500);
			state = state(id);
		}
		assertEquals(want, state, "SR " + id);
	}

	static String state(long id) throws Exception {
		JsonNode n = sr(id);
		// lifeCycle keeps its JSON text and statusInfo becomes plain text, e.g. '7 Certificate
		// issued'.
		return n.get("lifeCycle") + " " + n.get("statusInfo").asText();
	}

	static long one(String sql, Object... args) {
		// Jdbi's one() requires exactly one row; the args bind in order to the ? marks.
		return TestServer.jdbi.withHandle(h -> h.select(sql, args).mapTo(Long.class).one());
	}

	static String text(String sql, Object... args) {
		return TestServer.jdbi.withHandle(h -> h.select(sql, args).mapTo(String.class).one());
	}
}
