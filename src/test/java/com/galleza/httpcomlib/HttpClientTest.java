/*
 * Tests the client against a JDK HttpServer on a loopback port chosen by the system. A 200 and a
 * 404 both come back as Responses carrying their bodies, and a request to a server that has
 * stopped yields null with a message set.
 */
package com.galleza.httpcomlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpClientTest {
	private static HttpServer serve(int status, String body) throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back from the bound address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		server.start();
		return server;
	}

	private static URL url(HttpServer server) throws Exception {
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page");
	}

	@Test
	public void successGivesStatusAndBody() throws Exception {
		HttpServer server = serve(200, "<ok/>");
		try {
			Response r = new HttpClient().get(url(server), null);
			assertEquals(200, r.status);
			assertArrayEquals("<ok/>".getBytes(StandardCharsets.UTF_8), r.body);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void errorStatusIsStillAResponse() throws Exception {
		HttpServer server = serve(404, "missing");
		try {
			HttpClient client = new HttpClient();
			Response r = client.get(url(server), null);
			assertEquals(404, r.status);
			assertEquals("missing", new String(r.body, StandardCharsets.UTF_8));
			// A 4xx answer is still an answer, not a failed call, so no message is recorded.
			assertNull(client.errorMessage());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void noAnswerGivesNullAndAMessage() throws Exception {
		HttpServer server = serve(200, "");
		URL gone = url(server);
		// Stopping the server before the request leaves the URL pointing at a closed port, so
		// opening the connection throws an IOException and get returns null.
		server.stop(0);
		HttpClient client = new HttpClient();
		assertNull(client.get(gone, null));
		assertNotNull(client.errorMessage());
	}
}
