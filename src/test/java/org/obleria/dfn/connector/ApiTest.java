/*
 * Tests the service-request REST API at /api/sr against the running test server. It covers the
 * client-certificate check, reading back a request made through the API, and the errors for an
 * unknown request, action or process. It also checks that changes committed to a generated request
 * persist, and that the connector servlet answers.
 */
package org.obleria.dfn.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.dfn.connector.pkidm.CreateDFNPKIRegistrationAuthorityServiceRequestGenerator;
import org.obleria.dfn.connector.pkidm.servicerequest.CreateDFNPKIRegistrationAuthorityServiceRequest;
import org.obleria.pkidm.PKIDMContext;

/**
 * The TLS API, service requests and the connector servlet.
 */
public class ApiTest {
	/**
	 * createAndReadServiceRequest embeds this text in its expected JSON, so the API must return
	 * the content unchanged; the committed-changes test relies on the description 'old'.
	 */
	static final String CONTENT = "{\"trustCenter\":7,\"name\":\"x\",\"description\":\"old\",\"raId\":61}";

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@Test
	void onlyAuthorizedClientsReachTheApi() throws Exception {
		// The authorized client gets 404 and a message for an id with no row. The other client
		// passes TLS, since its certificate is in the trust store, but is not named in
		// server.allowedclients, so it gets 403 for the same path.
		HttpResponse<String> r = TestServer.send("/api/sr/99999", null);
		assertEquals(404, r.statusCode());
		assertTrue(r.body().contains("Unknown service request 99999"), r.body());
		assertEquals(403, TestServer.send(TestServer.stranger, "/api/sr/99999", null).statusCode());
	}

	@Test
	void createAndReadServiceRequest() throws Exception {
		long id = Seed.create(Seed.RA, 7L, CONTENT);
		// The expected tree fixes the whole shape of a fresh request: lifeCycle 0, null statusInfo
		// and roleId, and originator 1 as Seed.create sends it. JsonNode equality ignores field
		// order.
		assertEquals(Seed.JSON.readTree("{\"id\":" + id + ",\"process\":\"" + Seed.RA + "\",\"originatorId\":1,\"recipientId\":7,"
				+ "\"lifeCycle\":0,\"statusInfo\":null,\"roleId\":null,\"content\":" + CONTENT + "}"), Seed.sr(id));
	}

	@Test
	void unknownRequestActionOrProcessIsAnError() throws Exception {
		// An unknown id gives 404 before any action lookup. A known request with an unknown action
		// gives 400 naming the action. An unknown process at creation gives 400.
		assertEquals(404, Seed.act(99999, "cardaction", null).statusCode());
		HttpResponse<String> r = Seed.act(Seed.create(Seed.RA, 7L, CONTENT), "action.nothing", null);
		assertEquals(400, r.statusCode());
		assertTrue(r.body().contains("No action action.nothing"), r.body());
		assertEquals(400, TestServer.send("/api/sr", "{\"process\":\"Nothing\",\"content\":{}}").statusCode());
	}

	@Test
	void generatedRequestKeepsCommittedChanges() throws Exception {
		// Builds the request through the generator instead of the API, then reloads it by id
		// through the registry, so the assertions see what was stored.
		CreateDFNPKIRegistrationAuthorityServiceRequestGenerator gen = new CreateDFNPKIRegistrationAuthorityServiceRequestGenerator(1L);
		gen.setRecipientId(7L);
		gen.setContent(CONTENT);
		long id = gen.generate().getId();
		CreateDFNPKIRegistrationAuthorityServiceRequest sr = (CreateDFNPKIRegistrationAuthorityServiceRequest) PKIDMContext
				.getServiceRequestFactoryRegistry().getServiceRequest(id);
		assertEquals("old", sr.getContent().description);
		sr.setLifeCycle(3);
		sr.setStatusInfo("changed");
		sr.setRoleId(5L);
		sr.getContent().description = "new";
		// commit has to write both the row's columns (lifeCycle, statusInfo, roleId) and the
		// edited content object. The registry reload checks the content and the API read checks
		// the columns.
		sr.commit(null, null);

		sr = (CreateDFNPKIRegistrationAuthorityServiceRequest) PKIDMContext.getServiceRequestFactoryRegistry().getServiceRequest(id);
		assertEquals("new", sr.getContent().description);
		JsonNode n = Seed.sr(id);
		assertEquals(3, n.get("lifeCycle").asInt());
		assertEquals("changed", n.get("statusInfo").asText());
		assertEquals(5, n.get("roleId").asLong());
	}

	@Test
	void connectorServletTakesARequestId() throws Exception {
		long id = Seed.create(Seed.RA, 7L, CONTENT);
		// The servlet answers 200 both with a request id as the body and with no body, which makes
		// a GET.
		assertEquals(200, TestServer.send("/dfnconnector/", String.valueOf(id)).statusCode());
		assertEquals(200, TestServer.send("/dfnconnector/", null).statusCode());
	}
}
