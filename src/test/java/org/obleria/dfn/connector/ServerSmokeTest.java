package org.obleria.dfn.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ServerSmokeTest {
	@Test
	void starts() throws Exception {
		TestServer.start();
		assertEquals(404, TestServer.send("/api/sr/12345", null).statusCode());
		assertEquals(403, TestServer.send(TestServer.stranger, "/api/sr/12345", null).statusCode());
	}
}
