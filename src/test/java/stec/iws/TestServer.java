package stec.iws;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Runs the server behind the licence check on a copy of the shipped layout, in a temporary base
 * directory with a free port, and talks to it over 127.0.0.1.
 */
public final class TestServer {
	public static File base;
	public static int port;
	private static Thread listener;

	/* copies config/, html/ and wwwroot/ to a new base directory */
	public static File prepare() throws Exception {
		base = Files.createTempDirectory("iws").toFile();
		for (String dir : new String[] { "config", "html", "wwwroot" }) {
			Path from = new File(dir).toPath();
			try (Stream<Path> paths = Files.walk(from)) {
				for (Path p : (Iterable<Path>) paths::iterator) {
					Path to = base.toPath().resolve(p.toString());
					if (Files.isDirectory(p)) {
						Files.createDirectories(to);
					} else {
						Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		append("config/iws.ini", "port=" + port + "\nip_address=127.0.0.1\nserver_socket_timeout=1000\nshutdown_delay=1");
		return base;
	}

	/* appends lines to a file of the base directory; a later key overrides an earlier one */
	public static void append(String file, String lines) throws Exception {
		File f = new File(base, file);
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f, true)) {
			w.write("\n" + lines + "\n");
		}
	}

	public static void start() throws Exception {
		start(base.getPath());
	}

	/* starts the server on the given base directory or archive */
	public static void start(String baseDirectory) throws Exception {
		Field checked = iws.class.getDeclaredField("licenseChecked");
		checked.setAccessible(true);
		checked.setBoolean(null, true);
		ServletManager.instances.clear();
		ServletManager.delays.clear();
		iws.init(new String[] { baseDirectory });
		listener = new Thread(() -> {
			try {
				iws.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		listener.start();
	}

	public static void stop() throws Exception {
		iws.destroy();
		listener.join(10000);
	}

	/* sends raw request bytes and reads the whole answer until the server closes */
	public static String send(String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write(request.getBytes("ISO-8859-1"));
			out.flush();
			return read(s.getInputStream());
		}
	}

	public static String get(String uri, String... headers) throws Exception {
		StringBuilder sb = new StringBuilder("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n");
		for (String h : headers) {
			sb.append(h).append("\r\n");
		}
		return send(sb.append("\r\n").toString());
	}

	public static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bytes.write(buf, 0, n);
		}
		return bytes.toString("ISO-8859-1");
	}

	/* the body after the blank line that ends the headers */
	public static String body(String response) {
		int i = response.indexOf("\r\n\r\n");
		return i == -1 ? "" : response.substring(i + 4);
	}
}
