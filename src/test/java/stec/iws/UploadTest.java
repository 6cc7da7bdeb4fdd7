package stec.iws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* a servlet parses a multipart/form-data POST with MultiPartForm */
public class UploadTest {
	static File uploads;

	/* lists what MultiPartForm.parse returns, one value a line; the limit comes from X-Max, the charset from X-Charset */
	public static class UploadServlet extends HttpServlet {
		protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
			res.setContentType("text/plain");
			PrintWriter out = res.getWriter();
			try {
				String max = req.getHeader("X-Max");
				Hashtable form = MultiPartForm.parse(req, uploads.getPath(), max == null ? -1 : Integer.parseInt(max), req.getHeader("X-Charset"));
				for (Object key : new TreeMap(form).keySet()) {
					for (Object v : (Vector) form.get(key)) {
						if (v instanceof FileUpload) {
							FileUpload f = (FileUpload) v;
							out.print(key + ":" + f.getRemoteFilePath() + "|" + f.getContentType() + "|" + f.getLocalFilePath() + "\n");
						} else {
							out.print(key + "=" + v + "\n");
						}
					}
				}
			} catch (Exception e) {
				out.print("error: " + e.getMessage());
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		TestServer.prepare();
		uploads = new File(TestServer.base, "uploads");
		uploads.mkdirs();
		TestServer.append("config/servlets.ini", "upload=stec.iws.UploadTest$UploadServlet");
		TestServer.append("config/aliases.ini", "/upload=servlet:upload");
		TestServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	/* body bytes are ISO-8859-1 chars, so any byte value can be sent */
	private static String post(String contentType, String body, String... headers) throws Exception {
		StringBuilder sb = new StringBuilder("POST /upload HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\nContent-Type: " + contentType
			+ "\r\nContent-Length: " + body.length() + "\r\n");
		for (String h : headers) {
			sb.append(h).append("\r\n");
		}
		return TestServer.body(TestServer.send(sb.append("\r\n").append(body).toString()));
	}

	private static String part(String disposition, String type, String data) {
		return "--XyZ\r\nContent-Disposition: form-data; " + disposition + "\r\n" + (type == null ? "" : "Content-Type: " + type + "\r\n")
			+ "\r\n" + data + "\r\n";
	}

	@Test
	public void fieldsAndFilesArrive() throws Exception {
		StringBuilder bytes = new StringBuilder();
		for (int i = 0; i < 256; i++) {
			bytes.append((char) i).append(i % 50 == 0 ? "\r\n" : "");
		}
		String body = part("name=\"title\"", null, "two\r\nlines") + part("name=\"tag\"", null, "a") + part("name=\"tag\"", null, "b")
			+ part("name=\"photo\"; filename=\"C:\\docs\\photo.bin\"", "image/png", bytes.toString())
			+ part("name=\"none\"; filename=\"\"", "application/octet-stream", "") + "--XyZ--\r\n";
		String saved = new File(uploads, "photo.bin").getPath();
		assertEquals("photo:C:\\docs\\photo.bin|image/png|" + saved + "\ntag=a\ntag=b\ntitle=two\r\nlines\n",
			post("multipart/form-data; boundary=XyZ", body));
		assertArrayEquals(bytes.toString().getBytes("ISO-8859-1"), Files.readAllBytes(new File(saved).toPath()));
	}

	@Test
	public void limitsGiveTheirErrors() throws Exception {
		String body = part("name=\"a\"", null, "1") + "--XyZ--\r\n";
		assertEquals("error: The request content length " + body.length() + " exceeds the maximum request content length 10.",
			post("multipart/form-data; boundary=XyZ", body, "X-Max: 10"));
		assertEquals("error: The multipart content boundary boundary= was not found.", post("multipart/form-data; charset=UTF-8", body));
	}

	/* a quoted boundary, and parameters after the boundary */
	@Test
	public void boundaryIsQuotedOrFollowedByParameters() throws Exception {
		String body = part("name=\"a\"", null, "1") + "--XyZ--\r\n";
		assertEquals("a=1\n", post("multipart/form-data; boundary=\"XyZ\"", body));
		assertEquals("a=1\n", post("multipart/form-data; boundary=XyZ; charset=UTF-8", body));
	}

	/* a field name in a charset other than the platform's (the body is sent as ISO-8859-1 chars) */
	@Test
	public void fieldNameInTheGivenCharset() throws Exception {
		String body = part("name=\"\u00e9t\u00e9\"", null, "1") + "--XyZ--\r\n";
		assertEquals("\u00e9t\u00e9=1\n", post("multipart/form-data; boundary=XyZ", body, "X-Charset: ISO-8859-1"));
	}

	/* the CRLF before the closing boundary is split between two reads when the last line is 8191 bytes */
	@Test
	public void fileWhoseEndFallsOnTheReadBufferEdge() throws Exception {
		StringBuilder data = new StringBuilder();
		while (data.length() < 8191) {
			data.append('x');
		}
		String body = part("name=\"f\"; filename=\"edge.txt\"", "text/plain", data.toString()) + "--XyZ--\r\n";
		String r = post("multipart/form-data; boundary=XyZ", body);
		assertTrue(r, r.startsWith("f:edge.txt|"));
		assertEquals(data.toString(), new String(Files.readAllBytes(new File(uploads, "edge.txt").toPath()), "ISO-8859-1"));
	}
}
