/*
 * Brings up the application once per JVM for all test classes. It makes fresh keystores with the
 * JDK keytool, writes the server configuration and empties the test tables. Then it starts the
 * Launcher on a daemon thread, waits for its port and builds two HTTPS clients. start() is
 * synchronized and returns once client is set; client is set last, so a start that threw is tried
 * again by the next caller.
 */
package org.obleria.dfn.connector;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jdbi.v3.core.Jdbi;
import org.obleria.dfn.connector.jetty.Launcher;

/**
 * Starts the Launcher once per test run, under USERDIR (set by the build), with a TLS port that
 * wants client certificates, on the test database, and with the token "ra1" (PIN 123456).
 */
public class TestServer {
	/**
	 * Path.of throws at class initialization when USERDIR is unset, because getenv then returns
	 * null.
	 */
	public static final Path USERDIR = Path.of(System.getenv("USERDIR"));
	public static final String PIN = "123456";
	public static final String URL = "jdbc:mariadb://localhost:3306/testdb";

	public static HttpClient client;
	/**
	 * Client whose certificate the server trusts in TLS but does not list in
	 * server.allowedclients.
	 */
	public static HttpClient stranger;
	public static Jdbi jdbi;
	static int port;

	public static synchronized void start() throws Exception {
		if (client != null) {
			return;
		}
		Files.createDirectories(USERDIR.resolve("etc"));
		Files.createDirectories(USERDIR.resolve("tokens"));
		// Old stores are removed because keytool -genkeypair fails when the alias already exists
		// in the store.
		for (String f : new String[] { "etc/server.p12", "etc/trust.p12", "client.p12", "other.p12", "tokens/ra1.p12", "client.crt", "other.crt" }) {
			Files.deleteIfExists(USERDIR.resolve(f));
		}
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-keystore", "etc/server.p12");
		// Both client certificates go into the server's trust store, so TLS accepts both; the
		// configuration then allows only CN=client,O=Test.
		for (String c : new String[] { "client", "other" }) {
			keytool("-genkeypair", "-alias", c, "-keyalg", "RSA", "-dname", "CN=" + c + ",O=Test", "-keystore", c + ".p12");
			keytool("-exportcert", "-alias", c, "-keystore", c + ".p12", "-file", c + ".crt");
			keytool("-importcert", "-noprompt", "-alias", c, "-file", c + ".crt", "-keystore", "etc/trust.p12");
		}
		// The token store uses the PIN as its password, so the keytool helper drops its own
		// default password for this call.
		keytool("-genkeypair", "-alias", "RAID60", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=RA Operator,O=Test",
				"-keystore", "tokens/ra1.p12", "-storepass", PIN);
		// Port 0 lets the system pick a free port; the socket is closed before the server binds
		// that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(USERDIR.resolve("etc/server.conf"), "server.ports=tls\n"
				+ "server.tls.port=" + port + "\nserver.tls.host=127.0.0.1\n"
				+ "server.tls.keystore=etc/server.p12\nserver.tls.keystorepassword=changeit\n"
				+ "server.tls.truststore=etc/trust.p12\nserver.tls.truststorepassword=changeit\n"
				+ "server.allowedclients=CN=client,O=Test\n"
				+ "database.url=" + URL + "\ndatabase.user=foo\ndatabase.password=foo\n");

		// Same database and credentials as in server.conf, so truncation and the tests' queries
		// see the server's data.
		jdbi = Jdbi.create(URL, "foo", "foo");
		jdbi.useHandle(h -> {
			// Emptied before the server starts, so name lookups such as Seed's signer query find
			// only rows made in this run.
			for (String t : new String[] { "service_requests", "subjects", "holders", "certificates", "signers", "roles", "assigned_roles", "requests" }) {
				h.execute("TRUNCATE TABLE " + t);
			}
		});

		// Daemon, so the server thread does not keep the JVM alive after the tests.
		Thread t = new Thread(() -> Launcher.main(new String[0]));
		t.setDaemon(true);
		t.start();
		// Tries up to 300 times, 100 ms apart (about 30 s), until the port accepts a connection.
		// If it never does, the loop ends and the first request fails.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		stranger = httpClient("other.p12");
		client = httpClient("client.p12");
	}

	static void keytool(String... args) throws Exception {
		// Room for the keytool path, the args and four default options. E.g. 3 args give 8 slots:
		// the path, the args at 1 to 3, then the store type and default password options at 4 to
		// 7.
		String[] cmd = new String[args.length + 5];
		cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, cmd, 1, args.length);
		System.arraycopy(new String[] { "-storetype", "PKCS12", "-storepass", "changeit" }, 0, cmd, args.length + 1, 4);
		// When the caller passes its own -storepass, the copy cuts the last two slots. This drops
		// the default password option and its value but keeps -storetype PKCS12.
		if (String.join(" ", args).contains("-storepass")) {
			cmd = java.util.Arrays.copyOf(cmd, args.length + 3);
		}
		// Runs in USERDIR so the relative store paths resolve there. Error output is merged into
		// the text shown on failure.
		Process p = new ProcessBuilder(cmd).directory(USERDIR.toFile()).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot stall keytool.
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IllegalStateException("keytool failed: " + out);
		}
	}

	static HttpClient httpClient(String keyStore) throws Exception {
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(USERDIR.resolve(keyStore).toFile())) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		// Trusts only the server's own self-signed certificate, taken from the server store,
		// instead of the JDK's default authorities.
		KeyStore server = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(USERDIR.resolve("etc/server.p12").toFile())) {
			server.load(in, pw);
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("server", server.getCertificate("server"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return HttpClient.newBuilder().sslContext(ctx).build();
	}

	/**
	 * Sends a request with the authorized client; a null body makes a GET.
	 */
	public static HttpResponse<String> send(String path, String body) throws Exception {
		return send(client, path, body);
	}

	public static HttpResponse<String> send(HttpClient c, String path, String body) throws Exception {
		// The host name localhost matches the SAN dns:localhost in the server certificate, so
		// host-name checking passes.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("https://localhost:" + port + path));
		if (body != null) {
			// Paths under /api/ take JSON. Others, such as the /rt PIN and the connector's request
			// id, go as plain text.
			b.header("Content-Type", path.startsWith("/api/") ? "application/json" : "text/plain");
			b.POST(HttpRequest.BodyPublishers.ofString(body));
		}
		return c.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}
}
