/*
 * Tests that DFNPKI, loaded through PKIDMContext's subject factory registry, collects its
 * registration authorities from the signers of every holder linked to it by subjectId. A subject
 * with no holders gives an empty array.
 */
package org.obleria.dfn.connector.pkidm.subject;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.UUID;

import org.jdbi.v3.core.Handle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.dfn.connector.TestServer;
import org.obleria.dfn.connector.pkidm.signer.RegistrationAuthority;
import org.obleria.pkidm.PKIDMContext;

public class DFNPKITest {
	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Binds args to the placeholders in order, from index 0, and returns the generated id.
	 */
	static long insert(Handle h, String sql, Object... args) {
		var u = h.createUpdate(sql);
		for (int i = 0; i < args.length; i++) {
			u.bind(i, args[i]);
		}
		return u.executeAndReturnGeneratedKeys("id").mapTo(Long.class).one();
	}

	static RegistrationAuthority[] ras(long subject) {
		return PKIDMContext.getSubjectFactoryRegistry().getById(subject, DFNPKI.class).getRAs();
	}

	@Test
	void rasOfAllHolders() throws Exception {
		String name = "pki-" + UUID.randomUUID();
		long[] ids = TestServer.jdbi.withHandle(h -> {
			long s = insert(h, "INSERT INTO subjects (type, name, content) VALUES ('DFNPKI', ?, '{}')", name);
			// Holds the subject id followed by the ids of the two signers.
			long[] r = { s, 0, 0 };
			for (int i = 1; i < 3; i++) {
				long holder = insert(h, "INSERT INTO holders (name, certificateType, subjectId) VALUES (?, 2, ?)", name + i, s);
				// Each holder gets one signer with raID 60, named like the RAs that CreateRAAction
				// makes.
				r[i] = insert(h, "INSERT INTO signers (holderId, name, content) VALUES (?, ?, '{\"raID\":60}')", holder, name + i + "#60");
			}
			return r;
		});
		// Sorted so the check does not depend on the order getRAs returns; it expects the first
		// insert to get the smaller id.
		long[] found = Arrays.stream(ras(ids[0])).mapToLong(RegistrationAuthority::getId).sorted().toArray();
		assertArrayEquals(new long[] { ids[1], ids[2] }, found);

		long empty = TestServer.jdbi.withHandle(h -> insert(h, "INSERT INTO subjects (type, name, content) VALUES ('DFNPKI', ?, '{}')", name + "-empty"));
		// A subject with no holders yields an empty array, not null.
		assertEquals(0, ras(empty).length);
	}
}
