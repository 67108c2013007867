/*
 * Tests a certificate request after the RA exists, in this order: forwarding with a stored PKCS#10
 * request, approval on the card, and issue and import by a background retrieval thread. It then
 * tests manual and concurrent retrieval and revocation by the holder and by the RA. issued() makes
 * three issued requests in one pass, and each test takes its own index, so tests don't change each
 * other's request. Since the retrieval thread commits on its own, tests poll the API through
 * Seed.await instead of expecting the state right after a call.
 */
package org.obleria.dfn.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.CyclicBarrier;

import javax.security.auth.x500.X500Principal;

import com.fasterxml.jackson.databind.JsonNode;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;
import org.obleria.dfn.connector.pkidm.action.DFNCertRetrievalAction;
import org.obleria.dfn.connector.pkidm.servicerequest.DFNCertificateRequestBase;
import org.obleria.pkidm.PKIDMContext;

/**
 * The jobs of a DFN certificate request, once the RA exists.
 */
public class CertificateTest {
	/**
	 * Sent as subjectDN in the content and compared with the issued certificate. The PKCS#10
	 * subject has only a CN, so a match shows the DN comes from the content.
	 */
	static final String DN = "CN=Jane Doe,O=test-client1-ca,C=DE";
	/**
	 * Formatted, in this order, with the id of the stored PKCS#10 row, the RA signer id and DN.
	 */
	static final String CONTENT = """
			{"requestId":%d,"signerId":%d,"pin":"secret","role":"User","name":"Jane Doe","email":"jane@example.org",
			"orgUnit":"IT","publish":false,"subjectDN":"%s","subjectAlternativeNameEmail":["jane@example.org"],
			"subjectAlternativeNameDNS":[],"subjectAlternativeNameIP":[],"subjectAlternativeNameURI":[],
			"subjectAlternativeNameMicrosoftUPN":[]}""";
	/**
	 * Arguments of both revocation actions. The tests expect reason 101 back as a number in the
	 * content and as the certificate row's status.
	 */
	static final String REVOCATION = "{\"fields\":{\"revocationReason\":\"101\"}}";
	/**
	 * Ids of the three issued requests; null until the first issued() call completes.
	 */
	static long[] issued;

	/**
	 * Makes a certificate request with its own PKCS#10 key and forwards it to the DFN-PKI.
	 */
	static long forwarded() throws Exception {
		// Seed.ra comes first because the content needs the RA signer id and the trust center as
		// recipient.
		Seed.ra();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		byte[] p10 = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=Jane Doe"), kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
		// The CSR is stored as a row of the requests table, and its generated id goes into the
		// content as requestId.
		long req = TestServer.jdbi.withHandle(h -> h.createUpdate("INSERT INTO requests (bytes) VALUES (:b)").bind("b", p10)
				.executeAndReturnGeneratedKeys("id").mapTo(Long.class).one());
		long id = Seed.create("DFNCertificateServiceRequest", Seed.tc, CONTENT.formatted(req, Seed.signer, DN));
		// Forwarding answers 200 at once; actions that need the card answer 202 and wait for
		// runCard.
		assertEquals(200, Seed.act(id, "action.dfncr.forward", null).statusCode());
		return id;
	}

	/**
	 * Issued requests, approved with one card run, so that their retrieval threads wait their 15 s
	 * together: 0 for approve and the retrievals, 1 for the holder's revocation request, 2 for the RA's
	 * revocation.
	 */
	static synchronized long issued(int i) throws Exception {
		if (issued == null) {
			long[] ids = { forwarded(), forwarded(), forwarded() };
			for (long id : ids) {
				// All three approvals are queued before a single runCard, so one token connection
				// handles them together and their retrieval threads start close in time.
				assertEquals(202, Seed.act(id, "action.approve", null).statusCode());
			}
			Seed.runCard("done", ids);
			for (long id : ids) {
				// Right after the card run each request is at lifeCycle 6; its retrieval thread
				// later moves it to 7 with 'Certificate issued'.
				assertEquals(6, Seed.sr(id).get("lifeCycle").asInt());
			}
			for (long id : ids) {
				Seed.await(id, 7, "Certificate issued");
			}
			Thread.sleep(1000); // the threads end just after their commit
			// Assigned only after all three are issued, so a failed run leaves it null and the
			// next caller starts again.
			issued = ids;
		}
		return issued[i];
	}

	static X509Certificate certificate(long srId) throws Exception {
		// one() demands exactly one certificate row for the request, so a duplicate import also
		// fails here.
		byte[] der = TestServer.jdbi.withHandle(h -> h.select("SELECT bytes FROM certificates WHERE serviceRequestId = ?", srId)
				.mapTo(byte[].class).one());
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/**
	 * The request issued(0), set back to approved with no certificate imported (as after a restart).
	 */
	static long approvedNotImported() throws Exception {
		long id = issued(0);
		TestServer.jdbi.useHandle(h -> {
			// Puts the row back to lifeCycle 6 with the approved status and removes its
			// certificate, so that retrieval must fetch and import again.
			h.execute("UPDATE service_requests SET lifeCycle = 6, statusInfo = 'Certificate approved' WHERE id = ?", id);
			h.execute("DELETE FROM certificates WHERE serviceRequestId = ?", id);
		});
		return id;
	}

	@Test
	void forwardSubmitsToTheRa() throws Exception {
		JsonNode sr = Seed.sr(forwarded());
		assertEquals(5, sr.get("lifeCycle").asInt());
		assertEquals(Seed.one("SELECT id FROM roles WHERE name = 'test-client1-ca#60 Registration Officer'"), sr.get("roleId").asLong());
		// The forward stores a positive serial in the content.
		assertTrue(sr.get("content").get("serial").asInt() > 0);
	}

	@Test
	void approveIssuesAndImportsTheCertificate() throws Exception {
		long id = issued(0);
		JsonNode sr = Seed.sr(id);
		assertEquals(7, sr.get("lifeCycle").asInt());
		// roleId is cleared once the certificate is issued; forwarding had set it to the officer
		// role.
		assertTrue(sr.get("roleId").isNull());
		assertEquals(new X500Principal(DN), certificate(id).getSubjectX500Principal());
	}

	/**
	 * An approved request whose certificate was not imported yet.
	 */
	@Test
	void retrieveImportsTheCertificate() throws Exception {
		long id = approvedNotImported();
		// The action answers 200 with the request itself, while the import finishes later on the
		// retrieval thread, so the test waits for lifeCycle 7.
		HttpResponse<String> r = Seed.act(id, "action.dfncr.retrieve", null);
		assertEquals(200, r.statusCode());
		assertEquals(id, Seed.JSON.readTree(r.body()).get("id").asLong());
		Seed.await(id, 7, "Certificate issued");
		assertEquals(new X500Principal(DN), certificate(id).getSubjectX500Principal());
	}

	/**
	 * Several retrievals of the same request at once: only one of them polls and imports.
	 */
	@Test
	void concurrentRetrievalsImportOnce() throws Exception {
		long id = approvedNotImported();
		Thread[] threads = new Thread[8];
		// The barrier releases all eight threads together so that their execute calls overlap.
		CyclicBarrier start = new CyclicBarrier(threads.length);
		for (int i = 0; i < threads.length; i++) {
			// Each thread gets its own request object loaded by id, so whatever keeps them to a
			// single poll cannot rest on one shared Java object.
			DFNCertificateRequestBase sr = (DFNCertificateRequestBase) PKIDMContext.getServiceRequestFactoryRegistry().getServiceRequest(id);
			threads[i] = new Thread(() -> {
				try {
					start.await();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				new DFNCertRetrievalAction(sr, 1L).execute();
			});
			threads[i].start();
		}
		for (Thread t : threads) {
			// execute has returned in every thread by now, yet polling may still run; it lives on
			// a separate thread, which the stack count below looks for.
			t.join();
		}
		// Counts live threads with a frame from a lambda in retrieveCertificate; exactly one may
		// be polling after eight calls.
		long polling = Thread.getAllStackTraces().values().stream().filter(st -> Arrays.stream(st)
				.anyMatch(f -> f.getMethodName().startsWith("lambda$retrieveCertificate"))).count();
		assertEquals(1, polling, "retrieval threads");
		Seed.await(id, 7, "Certificate issued");
		// Lets the polling thread end after its commit before counting certificate rows. The count
		// must be 1, not one per call.
		Thread.sleep(1000);
		assertEquals(1, Seed.one("SELECT COUNT(*) FROM certificates WHERE serviceRequestId = ?", id));
	}

	@Test
	void holderRequestsRevocation() throws Exception {
		// The holder's request answers 200 at once with the updated request: lifeCycle 12, a
		// positive revocationSerial and the reason from REVOCATION read as 101.
		HttpResponse<String> r = Seed.act(issued(1), "action.cr.requestRevocation", REVOCATION);
		assertEquals(200, r.statusCode(), r.body());
		JsonNode sr = Seed.JSON.readTree(r.body());
		assertEquals(12, sr.get("lifeCycle").asInt());
		assertTrue(sr.get("content").get("revocationSerial").asInt() > 0);
		assertEquals(101, sr.get("content").get("revocationReason").asInt());
	}

	/**
	 * Without a request by the holder, the RA makes one and approves it.
	 */
	@Test
	void raRevokesTheCertificate() throws Exception {
		long id = issued(2);
		// The RA's revoke needs the card, so it answers 202 and completes in runCard. Afterwards
		// lifeCycle is 13 and the certificate row's status holds the reason.
		assertEquals(202, Seed.act(id, "action.cr.revoke", REVOCATION).statusCode());
		Seed.runCard("done", id);
		JsonNode sr = Seed.sr(id);
		assertEquals(13, sr.get("lifeCycle").asInt());
		assertEquals("Certificate revoked by RA", sr.get("statusInfo").asText());
		assertEquals(101, Seed.one("SELECT status FROM certificates WHERE serviceRequestId = ?", id));
	}
}
