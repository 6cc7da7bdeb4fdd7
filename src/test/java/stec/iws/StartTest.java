package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class StartTest {
	/* a start of the program ends in the licence and trial check */
	@Test
	public void startEndsInTheLicenceCheck() throws Exception {
		String servletJar = new File(javax.servlet.Servlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", "target/classes" + File.pathSeparator + servletJar, "stec.iws.iws")
			.redirectErrorStream(true).start();
		String out = TestServer.read(p.getInputStream());
		assertEquals(0, p.waitFor());
		assertTrue(out, out.contains("Application/Web Server Version 1.11.3"));
		assertTrue(out, out.contains("evaluation period is over"));
	}

	/* without the keys, the delays take their defaults: shutdown 60 s, session check 5 min, session
	 * timeout 30 min, pool check 5 min */
	@Test
	public void missingDelaysTakeTheirDefaults() throws Exception {
		TestServer.prepare();
		for (String name : new String[] { "config/iws.ini", "config/session.ini" }) {
			Path ini = new File(TestServer.base, name).toPath();
			Files.write(ini, Files.readAllLines(ini).stream()
				.filter(l -> !l.matches("(shutdown_delay|connection_pool_interval|interval|timeout)=.*"))
				.collect(java.util.stream.Collectors.toList()));
		}
		TestServer.start();
		try {
			assertEquals(60000, iws.shutdownDelay);
			assertEquals(300000, iws.sessionInterval);
			assertEquals(1800000, iws.sessionTimeout);
			assertEquals(300000, iws.connectionPoolInterval);
		} finally {
			iws.shutdownDelay = 1000;
			TestServer.stop();
		}
	}
}
