/*
 * Tests the two reason mappings of DFNCertificateRequestBase. getRevocationReason reads the
 * revocationReason string from the action's fields and subtracts 100, and toOCSPReasonCode adds
 * 100 back. Code 102, a missing field and reason 2 all throw a plain RuntimeException.
 */
package org.obleria.dfn.connector.pkidm.servicerequest;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.obleria.pkidm.json.JSONAction;

public class DFNCertificateRequestBaseTest {
	static JSONAction revoke(String fields) throws Exception {
		JSONAction a = new JSONAction();
		a.action = "action.cr.revoke";
		// The reason goes in as a JSON string under args.fields, as the revoke action receives it.
		a.args = new ObjectMapper().readTree("{\"fields\":" + fields + "}");
		return a;
	}

	@Test
	void reasonCodesMapBothWays() throws Exception {
		// For example "104" gives reason 4, and 4 maps back to 104; 102 is left out as
		// unsupported.
		for (int code : new int[] { 100, 101, 103, 104, 105 }) {
			int reason = DFNCertificateRequestBase.getRevocationReason(revoke("{\"revocationReason\":\"" + code + "\"}"));
			assertEquals(code - 100, reason);
			assertEquals(code, DFNCertificateRequestBase.toOCSPReasonCode(reason));
		}
	}

	@Test
	void unsupportedOrMissingReasonThrows() throws Exception {
		assertThrowsExactly(RuntimeException.class, () -> DFNCertificateRequestBase.getRevocationReason(revoke("{\"revocationReason\":\"102\"}")));
		assertThrowsExactly(RuntimeException.class, () -> DFNCertificateRequestBase.getRevocationReason(revoke("{}")));
		assertThrowsExactly(RuntimeException.class, () -> DFNCertificateRequestBase.toOCSPReasonCode(2));
	}
}
