/*
 * Integration tests that drive the running app over plain HTTP. send writes an optional body, does
 * not follow redirects and waits for the response, so the other helpers only read or build bodies.
 * All tests share one server, webapp directory and database, so each test uses its own distinct
 * titles.
 */
package com.sun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.example.BookController;
import com.sun.example.BookServiceImpl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Scanner;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the example application in an embedded Tomcat at /book3, over a temporary copy of src/main/webapp.
 */
public class FrameworkTest {
	private static Tomcat tomcat;
	private static Context context;
	private static File webapp;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		File root = Files.createTempDirectory("book3").toFile();
		webapp = new File(root, "webapp");
		Path src = Paths.get("src/main/webapp");
		// Files.walk yields each directory before its contents, so parents exist before children
		// are copied; copying a directory only creates an empty one.
		for (Path p : (Iterable<Path>) Files.walk(src)::iterator) {
			Files.copy(p, webapp.toPath().resolve(src.relativize(p).toString()));
		}
		tomcat = new Tomcat();
		tomcat.setBaseDir(root.getPath());
		// Port 0 asks the OS for any free port; the real port is read after start.
		tomcat.setPort(0);
		tomcat.getConnector();
		context = tomcat.addWebapp("/book3", webapp.getAbsolutePath());
		tomcat.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/book3";
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private static HttpURLConnection send(String path, String contentType, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so a test can check the 302 status and its Location header.
		c.setInstanceFollowRedirects(false);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the status code sends the request and waits for the response before the
		// connection is returned.
		c.getResponseCode();
		return c;
	}

	private static String get(String path) throws IOException {
		return text(send(path, null, null));
	}

	private static String post(String path, String form) throws IOException {
		return text(send(path, "application/x-www-form-urlencoded", form));
	}

	private static HttpURLConnection upload(String fileName, String content) throws IOException {
		// The boundary XyZ in the body must match the one named in the Content-Type header.
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--XyZ--\r\n";
		return send("/book/upload", "multipart/form-data; boundary=XyZ", body);
	}

	private static String text(HttpURLConnection c) throws IOException {
		// The \A delimiter makes next() return the whole stream as one token; an empty body has no
		// token, so the empty string is returned.
		Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	private static String[] uploads() {
		String[] names = new File(webapp, "upload").list();
		// list() returns null while the upload directory does not exist yet.
		return names == null ? new String[0] : names;
	}

	@Test
	public void startUpCreatesAndInjectsBeans() throws Exception {
		Map<String, Object> beans = (Map<String, Object>) context.getServletContext().getAttribute("beans");
		// Services and DAOs are looked up by simple class name, and controllers by their mapping
		// path without the star.
		Object service = beans.get("BookServiceImpl");
		Field dao = BookServiceImpl.class.getDeclaredField("bookDao");
		dao.setAccessible(true);
		assertSame(beans.get("BookDaoImpl"), dao.get(service));
		Field controllerService = BookController.class.getDeclaredField("bookService");
		controllerService.setAccessible(true);
		// The controller must hold a JDK dynamic proxy, not the service bean itself.
		assertTrue(Proxy.isProxyClass(controllerService.get(beans.get("/book/")).getClass()));
		assertTrue(beans.containsKey("/store/"));
	}

	@Test
	public void dispatchesByPathAndAnswersJsonOfAMethod() throws Exception {
		post("/book/add", "title=Json&price=2");
		assertEquals("[{\"id\":", get("/book/find?title=Json").substring(0, 7));
		// A method name that is not mapped under a known controller must give an empty body; an
		// unknown prefix must give 404.
		assertEquals("", get("/book/findAll?title=Json"));
		assertEquals(404, send("/nothing/x", null, null).getResponseCode());
	}

	@Test
	public void bindsParametersByNameIntoJsonOfAClass() throws Exception {
		JSONObject quote = JSON.parseObject(get("/store/quote?title=Dune&price=10&count=3&discount=10&shipping=5"
				+ "&rate=2&currency=USD&customer=42&day=2026-12-12"));
		assertEquals("Dune", quote.getString("title"));
		assertEquals(64.0, quote.getDoubleValue("total"), 1e-9);
		assertEquals("USD", quote.getString("currency"));
		assertEquals(42L, quote.getLongValue("customer"));
		assertEquals("2026-12-12", quote.getString("day"));
	}

	@Test
	public void missingParameterTakesItsDefaultOrFails() throws Exception {
		JSONObject quote = JSON.parseObject(get("/store/quote?title=Dune&price=10&count=3&shipping=5&customer=1&day=2026-01-01"));
		// With discount defaulting to 0 and rate to 1: 10*3*100/100 + 5 = 35.
		assertEquals(35.0, quote.getDoubleValue("total"), 1e-9);
		assertEquals("CNY", quote.getString("currency"));
		// count is a primitive int with no default, so leaving it out must give 500.
		assertEquals(500, send("/store/quote?title=Dune&price=10&shipping=5&customer=1&day=2026-01-01", null, null).getResponseCode());
	}

	@Test
	public void concurrentRequestsKeepTheirOwnParameters() throws Exception {
		String form = "title=Slow&price=10&count=1&shipping=0&customer=1&day=2026-01-01";
		HttpURLConnection slow = (HttpURLConnection) new URL(base + "/store/quote").openConnection();
		slow.setDoOutput(true);
		// Fixed-length mode sends the body as it is written instead of holding it until the
		// response is read.
		slow.setFixedLengthStreamingMode(form.length());
		OutputStream body = slow.getOutputStream();
		body.write(form.substring(0, 5).getBytes(StandardCharsets.UTF_8));
		body.flush();
		Thread.sleep(500);
		String fast = get("/store/quote?title=Fast&price=1&count=1&shipping=0&customer=2&day=2026-01-01");
		assertEquals("Fast", JSON.parseObject(fast).getString("title"));
		body.write(form.substring(5).getBytes(StandardCharsets.UTF_8));
		assertEquals("Slow", JSON.parseObject(text(slow)).getString("title"));
	}

	@Test
	public void forwardsToViewWithModelAndRedirects() throws Exception {
		HttpURLConnection added = send("/book/add", "application/x-www-form-urlencoded", "title=Shown&price=7.5");
		assertEquals(302, added.getResponseCode());
		assertEquals("/book3/book/manage", added.getHeaderField("Location"));
		assertTrue(get("/book/manage").contains("<li>Shown (7.5)</li>"));
	}

	@Test
	public void transactionCommitsAllWrites() throws Exception {
		// %5B%5D encodes [], the array-style name that binds both values to titles; the body is
		// the count 2.
		assertEquals("2", post("/store/restock", "titles%5B%5D=Commit1&titles%5B%5D=Commit2&price=4"));
		assertEquals(2, JSON.parseArray(get("/book/find?title=Commit")).size());
	}

	@Test
	public void transactionRollsBackAllWritesAndPlainWriteStillLands() throws Exception {
		post("/book/add", "title=Roll1&price=1");
		// The third title repeats Roll1, so the request must give 500 and Roll2 and Roll3 must not
		// be stored.
		assertEquals(500, send("/store/restock", "application/x-www-form-urlencoded",
				"titles%5B%5D=Roll2&titles%5B%5D=Roll3&titles%5B%5D=Roll1").getResponseCode());
		assertEquals(1, JSON.parseArray(get("/book/find?title=Roll")).size());
		// A plain add after the failed batch must still be stored, which makes two Roll rows.
		post("/book/add", "title=Roll4&price=1");
		assertEquals(2, JSON.parseArray(get("/book/find?title=Roll")).size());
	}

	@Test
	public void uploadStoresImageUnderUuidName() throws Exception {
		String path = text(upload("cover.png", "png bytes"));
		// The path is also the assertion message, so a wrong name shows in the failure report.
		assertTrue(path, path.matches("upload/[0-9a-f]{32}\\.png"));
		assertEquals("png bytes", new String(Files.readAllBytes(new File(webapp, path).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void uploadRefusesOtherTypeAndEmptyFile() throws Exception {
		int stored = uploads().length;
		assertEquals(500, upload("notes.txt", "text").getResponseCode());
		// An empty .png is refused as well; neither refused upload may add a file to the upload
		// directory.
		assertEquals(500, upload("empty.png", "").getResponseCode());
		assertEquals(stored, uploads().length);
	}

	@Test
	public void removeDeletesInsideTheAppOnly() throws Exception {
		File inside = new File(webapp, "old.png");
		File outside = new File(webapp.getParentFile(), "keep.png");
		assertTrue(inside.createNewFile() && outside.createNewFile());
		post("/book/remove", "path=old.png");
		// ../keep.png points outside the webapp root, and that file must stay in place.
		post("/book/remove", "path=../keep.png");
		assertFalse(inside.exists());
		assertTrue(outside.exists());
	}
}
