/*
 * Tests the Utils helpers against the database of the shared TestServer. It covers reading root
 * status and key identifiers from generated X.509 certificates, importing certificates into a tree
 * of holders, keeping renewals while skipping exact duplicates, setting revocation status by
 * request id, and telling approved request statuses apart. The static helpers keys, dn and cert
 * make fresh EC keys, unique names and certificates, and other test classes reuse them. count and
 * holder read rows back through TestServer.jdbi to check what an import wrote.
 */
package org.obleria.dfn.connector.pkidm;

import static org.junit.jupiter.api.Assertions.*;

import de.dfncert.soap.DFNCERTTypesRequestInfo;
import de.dfncert.soap.DFNCERTTypesRequestParameters;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.dfn.connector.TestServer;
import org.obleria.pkidb.dto.CertificateDTO;

public class UtilsTest {
	/**
	 * Must run before any test, since the imports and the count and holder queries all go through
	 * TestServer's database.
	 */
	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	public static KeyPair keys() throws Exception {
		// With no initialize call, the provider's default EC key size is used; cert signs with
		// SHA256withECDSA, so it needs these EC keys.
		return KeyPairGenerator.getInstance("EC").generateKeyPair();
	}

	public static String dn() {
		// The random UUID keeps every name unique, so holders found by name in the shared database
		// never belong to another test or run.
		return "CN=" + UUID.randomUUID() + ",O=Test";
	}

	/** A certificate valid for days, signed by signer; with ids it carries SKID and AKID. */
	public static X509Certificate cert(String issuer, KeyPair signer, String subject, PublicKey pub, int days, boolean ids) throws Exception {
		JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
		long now = System.currentTimeMillis();
		// The L literal keeps the product in long arithmetic. In int, any span over 24 days would
		// overflow, since 25 * 86400000 exceeds 2147483647; 10 days gives 864000000 ms. The
		// nanoTime serial differs between calls, so two otherwise equal certificates still get
		// different serials.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
				new Date(now), new Date(now + days * 86400000L), new X500Name(subject), pub);
		// With ids false the certificate has neither extension, which is how the tests reach the
		// null results of the key identifier getters.
		if (ids) {
			b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(pub));
			// The AKID comes from the signer's public key. For a self-signed root it therefore
			// equals the SKID, and passing a pair with a foreign private key makes the AKID name a
			// key that did not sign.
			b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(signer.getPublic()));
		}
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer.getPrivate())));
	}

	/**
	 * Binds arg to the single placeholder and expects exactly one row; callers also use it for the
	 * status column, not only for COUNT(*).
	 */
	static long count(String sql, Object arg) {
		return TestServer.jdbi.withHandle(h -> h.createQuery(sql).bind(0, arg).mapTo(Long.class).one());
	}

	/**
	 * The column is spliced into the SQL, so only fixed column names are passed. The boxed Long
	 * lets a NULL column come back as null for assertNull.
	 */
	static Long holder(String column, long id) {
		return TestServer.jdbi.withHandle(h -> h.createQuery("SELECT " + column + " FROM holders WHERE id = ?").bind(0, id).mapTo(Long.class).one());
	}

	@Test
	void rootAndKeyIdentifiers() throws Exception {
		KeyPair ca = keys(), ee = keys();
		String caDN = dn();
		// A self-issued certificate (issuer equals subject) counts as a root; one with the same
		// issuer and a different subject does not.
		X509Certificate root = cert(caDN, ca, caDN, ca.getPublic(), 10, true);
		X509Certificate issued = cert(caDN, ca, dn(), ee.getPublic(), 10, true);
		X509Certificate plain = cert(caDN, ca, dn(), ee.getPublic(), 10, false);
		assertTrue(Utils.isRootCertificate(root));
		assertFalse(Utils.isRootCertificate(issued));
		// Computed independently from the CA key, so one value checks both the root's SKID and the
		// issued certificate's AKID.
		byte[] skid = new JcaX509ExtensionUtils().createSubjectKeyIdentifier(ca.getPublic()).getKeyIdentifier();
		assertArrayEquals(skid, Utils.getSubjectKeyId(root));
		assertArrayEquals(skid, Utils.getAuthorityKeyIdentifier(issued));
		assertNull(Utils.getSubjectKeyId(plain));
		assertNull(Utils.getAuthorityKeyIdentifier(plain));
	}

	@Test
	void importBuildsHolderTree() throws Exception {
		KeyPair ca = keys(), ca2 = keys(), ee = keys(), ee2 = keys();
		String caDN = dn(), eeDN = dn();
		// A random id in [2^40, 2^50) makes a clash with subject ids used by other tests or runs
		// unlikely.
		long subject = ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50);
		// A root gets a holder with no parent whose certificateId points at it, and its link
		// direction is 1.
		CertificateDTO root = Utils.importCertificate(cert(caDN, ca, caDN, ca.getPublic(), 10, true), null, true, 0);
		assertNull(holder("parentId", root.getHolderId()));
		assertEquals(root.getId(), holder("certificateId", root.getHolderId()));
		assertEquals(1, root.getLinkDir());
		// a new root key under the same name stays with the root holder
		assertEquals(root.getHolderId(), Utils.importCertificate(cert(caDN, ca2, caDN, ca2.getPublic(), 10, true), null, false, 0).getHolderId());

		// A certificate imported with a subject id gets its own holder under the issuer's holder.
		// That holder records the subject id, has no certificateId, and the certificate's link
		// direction is 0.
		CertificateDTO c = Utils.importCertificate(cert(caDN, ca, eeDN, ee.getPublic(), 10, true), subject, false, 0);
		assertNotEquals(root.getHolderId(), c.getHolderId());
		assertEquals(root.getHolderId(), holder("parentId", c.getHolderId()));
		assertEquals(subject, holder("subjectId", c.getHolderId()));
		assertNull(holder("certificateId", c.getHolderId()));
		assertEquals(0, c.getLinkDir());
		// another key of the same subject under the same issuer shares the holder
		assertEquals(c.getHolderId(), Utils.importCertificate(cert(caDN, ca, dn(), ee2.getPublic(), 10, true), subject, false, 0).getHolderId());

		String orphan = dn();
		// The issuer of this certificate was never imported, so the import fails.
		assertThrows(CertificateException.class, () -> Utils.importCertificate(cert(dn(), keys(), orphan, keys().getPublic(), 10, true), null, true, 0));
		// No holder row is left under the orphan's name after the failure.
		assertEquals(0, count("SELECT COUNT(*) FROM holders WHERE name = ?", orphan));
	}

	@Test
	void importStoresRenewalsButNoDuplicates() throws Exception {
		KeyPair ca = keys(), ee = keys();
		String caDN = dn(), eeDN = dn();
		Utils.importCertificate(cert(caDN, ca, caDN, ca.getPublic(), 10, true), null, true, 0);
		X509Certificate first = cert(caDN, ca, eeDN, ee.getPublic(), 10, true);
		byte[] skid = Utils.getSubjectKeyId(first);
		CertificateDTO c1 = Utils.importCertificate(first, null, true, 0);
		// Importing the very same certificate again yields a DTO with id 0 and writes no row, as
		// the count by key id shows.
		assertEquals(0, Utils.importCertificate(first, null, true, 0).getId());
		assertEquals(1, count("SELECT COUNT(*) FROM certificates WHERE keyId = ?", skid));
		// Same key and subject with a longer validity (and a new serial) counts as a renewal. It
		// is stored as a second row under the same holder, and the holder's certificateId moves to
		// the newer certificate.
		CertificateDTO c2 = Utils.importCertificate(cert(caDN, ca, eeDN, ee.getPublic(), 20, true), null, true, 0);
		assertNotEquals(0, c2.getId());
		assertEquals(c1.getHolderId(), c2.getHolderId());
		assertEquals(c2.getId(), holder("certificateId", c2.getHolderId()));
		assertEquals(2, count("SELECT COUNT(*) FROM certificates WHERE keyId = ?", skid));
	}

	@Test
	void revocationStatusNeedsExactlyOneCertificate() throws Exception {
		long sr = ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50);
		KeyPair ca = keys();
		String caDN = dn();
		// assertThrowsExactly requires a plain RuntimeException, not a subclass, when no
		// certificate carries the request id.
		assertThrowsExactly(RuntimeException.class, () -> Utils.setCertificateRevocationStatus(sr, 101));
		CertificateDTO c = Utils.importCertificate(cert(caDN, ca, caDN, ca.getPublic(), 10, true), null, false, sr);
		Utils.setCertificateRevocationStatus(sr, 101);
		assertEquals(101, count("SELECT status FROM certificates WHERE id = ?", c.getId()));
		// A second certificate under the same request id makes the lookup ambiguous.
		Utils.importCertificate(cert(caDN, ca, dn(), keys().getPublic(), 10, true), null, false, sr);
		assertThrowsExactly(RuntimeException.class, () -> Utils.setCertificateRevocationStatus(sr, 104));
		// The failed call changed nothing; the first certificate keeps status 101.
		assertEquals(101, count("SELECT status FROM certificates WHERE id = ?", c.getId()));
	}

	@Test
	void approvedStatuses() throws Exception {
		// The constructor is not public, so reflection with setAccessible builds the request info
		// from a status string.
		Constructor<DFNCERTTypesRequestInfo> info = DFNCERTTypesRequestInfo.class.getDeclaredConstructor(String.class, DFNCERTTypesRequestParameters.class);
		info.setAccessible(true);
		for (String s : new String[] { "REJECTED", "WAITING_FOR_APPROVAL", "WAITING_FOR_CONFIRMATION", "WAITING_FOR_PRINT", "WAITING_FOR_COMPROMISE",
				"WAITING_FOR_REVOCATION", "APPROVED", "WAITING_FOR_WITHDRAWAL", "WAITING_FOR_HOLD", "REVOKED", "EXPIRED", "ARCHIVED", "TECH_REVOKED",
				"UNCONFIRMED", "SOMETHING_NEW" }) {
			// Only APPROVED and ARCHIVED count as approved, including for an unknown status. The
			// status string is the failure message, so a failing case names itself.
			assertEquals(s.equals("APPROVED") || s.equals("ARCHIVED"), Utils.isApproved(info.newInstance(s, null)), s);
		}
	}
}
