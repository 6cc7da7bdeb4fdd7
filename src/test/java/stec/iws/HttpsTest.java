package stec.iws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.novell.service.security.net.SecureServerSocketFactory;
import com.novell.service.security.net.SecureSocketFactory;

/* HTTPS through the JSSE handler and through the NetWare handler's stand-in */
public class HttpsTest {
	private static final String GET = "GET /index.html HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n";
	private static File keystore;
	private boolean started;

	/* one key pair for the class, made by the JDK's keytool as a user would */
	@BeforeClass
	public static void makeKeystore() throws Exception {
		keystore = new File(Files.createTempDirectory("iws-ks").toFile(), "keystore.db");
		// The running JDK's own keytool, so the keystore format suits the JDK that reads it.
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		// Store and key share the password "secret". KeyManagerFactory.init below takes a single
		// password for both, and only two days of validity are needed.
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "iws", "-keyalg", "RSA", "-keysize", "2048",
			"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
			"-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
		// Output and errors are merged and drained before waitFor, so a full pipe cannot block
		// keytool.
		TestServer.read(p.getInputStream());
		assertEquals(0, p.waitFor());
	}

	@After
	public void stop() throws Exception {
		if (started) {
			TestServer.stop();
		} else {
			// A test that never got through start still calls iws.destroy before the next test
			// starts.
			iws.destroy();
		}
	}

	/* a base directory with the keystore in config/ and the given handler and keystore.ini lines */
	private static void prepare(String handler, String keystoreIni) throws Exception {
		TestServer.prepare();
		// Copied into config under the base directory, so the relative path ./config/keystore.db
		// in keystore.ini finds it.
		Files.copy(keystore.toPath(), new File(TestServer.base, "config/keystore.db").toPath());
		TestServer.append("config/iws.ini", "ssl=y\nsecure_socket_handler=" + handler);
		TestServer.append("config/keystore.ini", "keystore_file=./config/keystore.db\nkeystore_type=PKCS12\nkeystore_password=secret\n" + keystoreIni);
	}

	private void start() throws Exception {
		TestServer.start();
		started = true;
	}

	/* a TLS context that trusts the keystore, and holds its key too if asked */
	private static SSLContext context(boolean withKey) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, "secret".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "secret".toCharArray());
		SSLContext sc = SSLContext.getInstance("TLS");
		// Without key managers the client has no certificate to offer. The trust managers accept
		// the self-signed certificate from the same keystore.
		sc.init(withKey ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
		return sc;
	}

	private static String exchange(Socket s) throws Exception {
		s.setSoTimeout(10000);
		s.getOutputStream().write(GET.getBytes("ISO-8859-1"));
		s.getOutputStream().flush();
		return TestServer.read(s.getInputStream());
	}

	private static String https() throws Exception {
		try (Socket s = context(false).getSocketFactory().createSocket("127.0.0.1", TestServer.port)) {
			return exchange(s);
		}
	}

	/* the message of the TLS failure of a client without a certificate, limited to the suites given */
	private static String refusal(String... suites) throws Exception {
		SSLSocketFactory f = context(false).getSocketFactory();
		try (SSLSocket s = (SSLSocket) f.createSocket("127.0.0.1", TestServer.port)) {
			s.setSoTimeout(10000);
			if (suites.length > 0) {
				s.setEnabledCipherSuites(suites);
			}
			s.startHandshake();
			// Under TLS 1.3 a refusal of the client certificate can arrive only after the client's
			// handshake has finished, so the read is what surfaces it.
			s.getInputStream().read();
		} catch (SSLException e) {
			return e.getMessage();
		}
		// Reached only when neither the handshake nor the read threw SSLException.
		fail("the connection was not refused");
		return null;
	}

	private static String indexHtml() throws Exception {
		return new String(Files.readAllBytes(new File(TestServer.base, "wwwroot/index.html").toPath()), "ISO-8859-1");
	}

	/**
	 * Reads the private field "properties" by reflection, to see which file's properties the
	 * factory was given.
	 */
	private static Properties kept(Object factory) throws Exception {
		Field f = factory.getClass().getDeclaredField("properties");
		f.setAccessible(true);
		return (Properties) f.get(factory);
	}

	/* HTTPS GET answers 200 with the file; plain HTTP on that port does not get it */
	@Test
	public void httpsServesTheFile() throws Exception {
		prepare("stec.iws.JsseSecureSocketHandler", "");
		start();
		String response = https();
		assertTrue(response, response.startsWith("HTTP/1.1 200 "));
		assertEquals(indexHtml(), TestServer.body(response));
		String plain;
		try {
			plain = TestServer.get("/index.html");
		} catch (java.net.SocketException e) {
			plain = "";
		}
		// Plain HTTP on the TLS port may be reset or answered with TLS bytes, but never with an
		// HTTP response or the file.
		assertFalse(plain, plain.startsWith("HTTP/") || plain.contains(indexHtml()));
	}

	/* only the listed suites are enabled; authenticate_client=y refuses a client without a certificate */
	@Test
	public void cipherSuitesAndClientAuthentication() throws Exception {
		prepare("stec.iws.JsseSecureSocketHandler",
			"cipher_suites=TLS_AES_256_GCM_SHA384, TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384\nauthenticate_client=y");
		start();
		assertArrayEquals(new String[] { "TLS_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" },
			((SSLServerSocket) iws.serverSocket).getEnabledCipherSuites());
		// The client offers only a suite the server has not enabled, so no common suite exists.
		String other = refusal("TLS_AES_128_GCM_SHA256");
		assertTrue(other, other.contains("handshake_failure"));
		String noCertificate = refusal();
		assertTrue(noCertificate, noCertificate.contains("certificate"));
	}

	/* a missing keystore ends the program's start with the reason logged */
	@Test(timeout = 30000)
	public void missingKeystoreFailsTheStart() throws Exception {
		prepare("stec.iws.JsseSecureSocketHandler", "keystore_file=./config/missing.db");
		Field checked = iws.class.getDeclaredField("licenseChecked");
		checked.setAccessible(true);
		checked.setBoolean(null, true);
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Set only for the call to main and cleared in finally, so later tests exit as usual.
		System.setProperty("SERVICE", "y"); // main returns instead of System.exit
		System.setErr(new PrintStream(log, true));
		try {
			iws.main(new String[] { TestServer.base.getPath() });
		} finally {
			System.setErr(err);
			System.clearProperty("SERVICE");
		}
		assertTrue(log.toString(), log.toString().contains("FileNotFoundException") && log.toString().contains("missing.db"));
		// A refused connection shows that nothing was left listening after the failed start.
		try (Socket s = new Socket("127.0.0.1", TestServer.port)) {
			fail("the port is open");
		} catch (ConnectException e) {
			// nothing listens
		}
	}

	/* the version check passes Java 17 (bare "17" as well as 17.0.x) and refuses 1.1 */
	@Test
	public void versionCheckLetsJava17Through() throws Exception {
		prepare("stec.iws.JsseSecureSocketHandler", "");
		String version = System.getProperty("java.version");
		try {
			// The property is restored in finally, so later tests see the real version.
			System.setProperty("java.version", "17");
			start();
			assertTrue(https().startsWith("HTTP/1.1 200 "));
			System.setProperty("java.version", "1.1.8");
			try {
				// getSocket checks the version on each call, so changing the property after start
				// is enough to see the refusal.
				iws.secureSocketHandler.getSocket("127.0.0.1", TestServer.port).close();
				fail("1.1.8 was let through");
			} catch (Exception e) {
				assertEquals(iws.localStrings.getLocalString("err.ssl_requires_java_version"), e.getMessage());
			}
		} finally {
			System.setProperty("java.version", version);
		}
	}

	/*
	 * the NetWare handler listens on a socket of the stand-in's factory, with its file's properties set
	 * on it, and getSocket connects through the stand-in's SecureSocketFactory. The stand-ins hand on to the
	 * JDK's default TLS context, which takes its key and trust material from the javax.net.ssl.* system
	 * properties at its first use; SSLContext.setDefault stands in for them here.
	 */
	@Test
	public void netwareHandlerThroughTheStandIn() throws Exception {
		prepare("stec.iws.NetwareSecureSocketHandler?server_properties=./config/ssl_server.ini&client_properties=./config/ssl_client.ini", "");
		TestServer.append("config/ssl_server.ini", "role=server");
		TestServer.append("config/ssl_client.ini", "role=client");
		// The default context is process-wide, so the previous one is put back in finally.
		SSLContext previous = SSLContext.getDefault();
		// With the key, so the server socket built on the default context can present a
		// certificate.
		SSLContext.setDefault(context(true));
		try {
			start();
			assertTrue(iws.serverSocket instanceof SSLServerSocket);
			assertEquals("server", kept(SecureServerSocketFactory.getDefault()).getProperty("role"));
			String response = https();
			assertTrue(response, response.startsWith("HTTP/1.1 200 "));
			try (Socket s = iws.secureSocketHandler.getSocket("127.0.0.1", TestServer.port)) {
				assertTrue(s instanceof SSLSocket);
				assertEquals("client", kept(SecureSocketFactory.getDefault()).getProperty("role"));
				response = exchange(s);
			}
			assertTrue(response, response.startsWith("HTTP/1.1 200 "));
			assertEquals(indexHtml(), TestServer.body(response));
		} finally {
			SSLContext.setDefault(previous);
		}
	}
}
