package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

/* the base directory is a .jar; config, html and the document root are read inside it */
public class ArchiveTest {
	/**
	 * Zip entry times are kept to two seconds, so an odd second here would come back changed and
	 * break the Last-Modified check below.
	 */
	private static final long TIME = 1577934246000L;	// 2020-01-02 03:04:06 UTC, even seconds for the zip
	private boolean started;

	/* the shipped layout, with the test's port and a few extra lines, stored as entries of a new archive */
	private File buildArchive(File dir, String iniLines) throws Exception {
		File jar = new File(dir, "site.jar");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
			for (String top : new String[] { "config", "html", "wwwroot" }) {
				// Walked relative to the working directory. Each top directory comes first, then
				// everything under it, so entry names match the layout's own relative paths.
				try (Stream<Path> paths = Files.walk(new File(top).toPath())) {
					for (Path p : (Iterable<Path>) paths::iterator) {
						// Zip entry names always use '/', whatever separator the platform uses.
						String name = p.toString().replace(File.separatorChar, '/');
						boolean directory = Files.isDirectory(p);
						// A trailing '/' is what marks an entry as a directory in the archive.
						ZipEntry e = new ZipEntry(directory ? name + "/" : name);
						e.setTime(TIME);
						zip.putNextEntry(e);
						if (!directory) {
							zip.write(Files.readAllBytes(p));
							if (name.equals("config/iws.ini")) {
								// The extra lines get a newline before and after, so they start on
								// a line of their own even when the shipped file lacks a final
								// newline.
								zip.write(("\n" + iniLines + "\n").getBytes("ISO-8859-1"));
							}
						}
						zip.closeEntry();
					}
				}
			}
			// This file exists only inside the archive, so a 200 for it shows the document root is
			// read from the jar.
			ZipEntry e = new ZipEntry("wwwroot/notes.txt");
			e.setTime(TIME);
			zip.putNextEntry(e);
			zip.write("stored in the archive\n".getBytes("ISO-8859-1"));
			zip.closeEntry();
		}
		return jar;
	}

	@After
	public void stop() throws Exception {
		// Only a test that got as far as starting the server stops it.
		if (started) {
			TestServer.stop();
		}
	}

	@Test
	public void servesFromTheArchiveAndWritesBesideIt() throws Exception {
		File dir = Files.createTempDirectory("iwsjar").toFile();
		// Port 0 lets the system pick a free port. The socket is closed again so the server can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			TestServer.port = s.getLocalPort();
		}
		File jar = buildArchive(dir, "port=" + TestServer.port + "\nip_address=127.0.0.1\nserver_socket_timeout=1000\nshutdown_delay=1\ndebug=y");
		TestServer.start(jar.getPath());
		started = true;

		String r = TestServer.get("/notes.txt");
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		assertTrue(r, r.startsWith("HTTP/1.1 200 "));
		assertTrue(r, r.contains("Content-Type: text/plain\r\n"));
		// 22 is the length of "stored in the archive\n": 21 characters and the newline.
		assertTrue(r, r.contains("Content-Length: 22\r\n"));
		assertTrue(r, r.contains("Last-Modified: " + http.format(TIME) + "\r\n"));
		assertEquals("stored in the archive\n", TestServer.body(r));

		r = TestServer.get("/missing.txt");
		assertTrue(r, r.startsWith("HTTP/1.1 404 "));

		// contexts and debug output go to the directory that holds the archive, and nothing is unpacked there
		assertTrue(new File(dir, "contexts").isDirectory());
		// The debug directory must exist and hold at least one file, or list() gives null and the
		// test fails.
		assertTrue(new File(dir, "debug").list().length > 0);
		assertFalse(new File(dir, "config").exists());
		assertFalse(new File(dir, "wwwroot").exists());
	}
}
