package com.ralsalor.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * The /dev jobs, through the dev bundle as the stand-in server loads it.
 */
public class DevJobsTest {

	@ClassRule
	public static final TemporaryFolder apps = new TemporaryFolder();

	static RalsalorServerStub server;

	static String base;

	@BeforeClass
	public static void start() throws Exception {
		write("demo/1.0/android/default/index.html", "<html/>");
		write("demo/1.0/android/default/css/main.css", "body {}");
		write("demo/1.0/iphone/default/a.txt", "iphone skin");
		System.setProperty("ralsalor.apps", apps.getRoot().getPath());
		server = startServer();
	}

	static RalsalorServerStub startServer() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		base = "http://127.0.0.1:" + socket.getLocalPort();
		System.setProperty("org.osgi.service.http.port", String.valueOf(socket.getLocalPort()));
		socket.close();
		RalsalorServerStub started = new RalsalorServerStub();
		started.start(new File("target/bundles"));
		return started;
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static void write(String path, String content) throws IOException {
		File file = new File(apps.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}

	/** Answers the status, a blank line and the body. */
	static String request(String path, String form) throws IOException {
		return request(path, form, "application/x-www-form-urlencoded; charset=UTF-8");
	}

	static String request(String path, String form, String contentType) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return connection.getResponseCode() + "\n\n" + (in == null ? "" : IOUtils.toString(in, "UTF-8"));
	}

	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	@Test
	public void invokeShowsTheProcedureAndItsResult() throws IOException {
		String page = request("/dev/invoke?adapter=news&procedure=getStories&parameters=" + encode("[\"sports\"]"), null);
		assertTrue(page, page.startsWith("200\n\n<!DOCTYPE html>"));
		assertTrue(page, page.contains("of procedure: 'getStories'"));
		assertTrue(page, page.contains("&quot;sports&quot;"));

		page = request("/dev/invoke?procedure=getStories&parameters=[]", null);
		assertTrue(page, page.contains("&quot;isSuccessful&quot;: false"));
		assertTrue(page, page.contains("Adapter name must be specified"));
	}

	@Test
	public void backendProcedureTestsPassConnectAsAndTimeout() throws IOException {
		String page = request("/dev/invoke/http?adapter=news&parameters=1&connectAs=endUser&timeout=7", null);
		assertTrue(page, page.contains("&quot;connectAs&quot;: &quot;endUser&quot;"));
		assertTrue(page, page.contains("&quot;timeout&quot;: 7"));
		assertTrue(page, page.contains("&quot;procedureType&quot;: &quot;HTTP&quot;"));

		assertTrue(request("/dev/invoke/sql_statement?adapter=db&parameters=1&connectAs=admin", null)
				.contains("parameter 'connectAs' must be either 'server' or 'endUser'"));
		assertTrue(request("/dev/invoke/sql_stored_procedure?adapter=db&parameters=1&timeout=-1", null)
				.contains("parameter 'timeout' must be a non-negative integer."));
		assertTrue(request("/dev/invoke/soap?adapter=db&parameters=1", null).contains("&quot;isSuccessful&quot;: false"));
	}

	@Test
	public void xsltEscapesValuesForJavaScript() throws IOException {
		String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/><xsl:template match='/'>{'title': '<xsl:value-of select='r/@t'/>"
				+ "<xsl:value-of select='r'/>'}</xsl:template></xsl:stylesheet>";
		String result = request("/dev/xslt", "xml=" + encode("<r t='&quot;a&quot;'>it's a\\b\nc</r>") + "&xsl=" + encode(xsl));
		assertEquals("200\n\n{'title': '\\\"a\\\"it\\'s a\\\\b\\nc'}", result);
		assertEquals("200\n\n{'title': 'ré'}", request("/dev/xslt", "xml=" + encode("<r>ré</r>") + "&xsl=" + encode(xsl),
				"application/x-www-form-urlencoded"));

		assertTrue(request("/dev/xslt", "xml=" + encode("<r/>")).startsWith("500"));
	}

	@Test
	public void appdataServesSkinLoaderAndSkins() throws IOException {
		assertEquals("200\n\n{\"skins\":[\"default\"]}", request("/dev/appdata?appId=demo&appVer=1.0&appEnv=android", null));

		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/dev/appdata?appId=demo&appVer=1.0&appEnv=android&skin=default").openConnection();
		byte[] zip = IOUtils.toByteArray(connection.getInputStream());
		assertEquals("application/zip", connection.getContentType());
		assertEquals(zip.length, connection.getContentLength());
		ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip));
		int count = 0;
		while (entries.getNextEntry() != null) {
			count++;
		}
		assertEquals(2, count);

		String iphone = request("/dev/appdata?appId=demo&appVer=1.0&appEnv=iPhone&skin=default", null);
		String[] parts = iphone.substring(5).split("@@@");
		byte[] iphoneZip = Base64.getMimeDecoder().decode(parts[1]);
		assertEquals("{\"fileLength\":" + iphoneZip.length + "}", parts[0]);
		ZipInputStream iphoneEntries = new ZipInputStream(new ByteArrayInputStream(iphoneZip));
		assertEquals("a.txt", iphoneEntries.getNextEntry().getName());
		assertEquals("iphone skin", IOUtils.toString(iphoneEntries, "UTF-8"));
	}

	@Test
	public void appdataRefusesBadParameters() throws IOException {
		for (String query : new String[] { "appVer=1.0&appEnv=android", "appId=demo&appVer=1.0", "appId=demo&appVer=1.0&appEnv=blackberry",
				"appId=demo&appVer=2.0&appEnv=android", "appId=demo&appVer=1.0&appEnv=android&skin=none" }) {
			String answer = request("/dev/appdata?" + query, null);
			assertTrue(query + ": " + answer, answer.startsWith("400\n\n{") && answer.contains("\"error\":\"BAD_PARAMS\""));
		}
	}

	@Test
	public void destroyingTheDevBeansTakesTheirServletsAway() throws IOException {
		DefaultListableBeanFactory devBeans = server.beanFactories.get(0);
		devBeans.destroySingletons();
		assertTrue(request("/dev/invoke", null).startsWith("404"));
		devBeans.preInstantiateSingletons();
		assertTrue(request("/dev/invoke", null).startsWith("200"));
	}
}
