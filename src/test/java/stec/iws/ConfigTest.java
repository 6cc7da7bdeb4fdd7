package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* a caller of the running server reads and writes settings with Config */
public class ConfigTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.prepare();
		// "name = Example Site" checks that spaces around '=' are trimmed. big is outside int
		// range, word is not a number, and empty has no value.
		TestServer.append("conf/app.ini", "# site settings\nname = Example Site\nport=8080\nbig=12345678901\nword=abc\nempty=");
		// An empty file, for putBooleanReadsBack to save into and load again.
		TestServer.append("conf/flags.ini", "");
		TestServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	/**
	 * Passes only when read throws NumberFormatException with exactly this message; no exception
	 * at all fails the test.
	 */
	private static void assertNotNumeric(String message, Runnable read) {
		try {
			read.run();
			fail();
		} catch (NumberFormatException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void loadReadParseAndSaveBack() throws Exception {
		Config c = new Config();
		c.load("conf/app.ini");
		assertEquals("Example Site", c.get("name"));
		// An empty value reads as null, and getInt then falls back to the given default, as a
		// missing key does.
		assertNull(c.get("empty"));
		assertEquals("none", c.get("missing", "none"));
		assertEquals(8080, c.getInt("port"));
		// Without a default, a missing numeric key reads as -1.
		assertEquals(-1, c.getInt("missing"));
		assertEquals(7, c.getInt("empty", 7));
		assertNotNumeric("Configuration error in conf/app.ini: the value of word must be numeric, but it is 'abc'.", () -> c.getInt("word"));
		// 12345678901 is above the int maximum 2147483647, so only getLong can read it.
		assertEquals(12345678901L, c.getLong("big"));
		assertEquals(-1L, c.getLong("missing"));
		// A default does not hide a value that is present but not numeric.
		assertNotNumeric("Configuration error in conf/app.ini: the value of word must be numeric, but it is 'abc'.", () -> c.getLong("word", 5));

		// Pairs are split on '&' and each on its first '=', so "x=y" stays whole and spaces are
		// trimmed. A key with no '=' is still present.
		Config p = new Config("a=1& b = x=y &flag");
		assertEquals("1", p.get("a"));
		assertEquals("x=y", p.get("b"));
		assertTrue(p.contains("flag"));

		// saved into the file that was loaded, under the base directory, whatever the working directory is
		c.putInt("port", 9090);
		c.save("conf/app.ini");
		Config again = new Config();
		again.load("conf/app.ini");
		assertEquals(9090, again.getInt("port"));
		assertEquals("Example Site", again.get("name"));
		assertTrue(new File(TestServer.base, "conf/app.ini").isFile());
	}

	/* putBoolean writes what getBoolean reads, y and n as in every ini file */
	@Test
	public void putBooleanReadsBack() throws Exception {
		Config c = new Config();
		c.putBoolean("enabled", true);
		c.putBoolean("hidden", false);
		assertTrue(c.getBoolean("enabled"));
		assertFalse(c.getBoolean("hidden", true));
		c.save("conf/flags.ini");
		Config again = new Config();
		again.load("conf/flags.ini");
		assertTrue(again.getBoolean("enabled"));
		assertFalse(again.getBoolean("hidden", true));
	}
}
