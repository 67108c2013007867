/*
 * Tests the private static toPKCS7PEM through reflection. Its output must be the Base64 of the
 * input between BEGIN and END PKCS7 lines, wrapped at 64 characters and ending in a newline.
 */
package org.obleria.dfn.connector.pkidm.action;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

public class DFNSignatureActionTest {
	@Test
	void pkcs7PEMLines() throws Exception {
		Method m = DFNSignatureAction.class.getDeclaredMethod("toPKCS7PEM", byte[].class);
		m.setAccessible(true);
		// 48 bytes give 64 characters, 96 give 128, 100 give 136
		int[][] cases = { { 48, 64 }, { 96, 64, 64 }, { 100, 64, 64, 8 } };
		for (int[] c : cases) {
			byte[] data = new byte[c[0]];
			// Filling with the case length gives each case different bytes.
			Arrays.fill(data, (byte) c.length);
			// The null target suits a static method. A limit of -1 keeps the empty string after
			// the final newline, so there are header, body lines, footer and one empty entry,
			// c.length + 2 in all.
			String[] lines = ((String) m.invoke(null, data)).split("\n", -1);
			assertEquals(c.length + 2, lines.length);
			assertEquals("-----BEGIN PKCS7-----", lines[0]);
			assertEquals("-----END PKCS7-----", lines[c.length]);
			assertEquals("", lines[c.length + 1]);
			StringBuilder b64 = new StringBuilder();
			for (int i = 1; i < c.length; i++) {
				assertEquals(c[i], lines[i].length());
				b64.append(lines[i]);
			}
			assertArrayEquals(data, Base64.getDecoder().decode(b64.toString()));
		}
	}
}
