package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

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
}
