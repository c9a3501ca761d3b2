/*
 * Runs a local JDK HttpServer that answers with text full of non-ASCII letters and checks that
 * HttpPost returns the whole answer.
 */
package com.normenix.util.http;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpPostTest {

	@Test
	public void answerWithMultiByteCharactersIsReadWhole() throws Exception {
		String answer = "reçu: " + "é".repeat(40);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request body is read before replying, so the posted form is consumed.
			exchange.getRequestBody().readAllBytes();
			byte[] body = answer.getBytes();
			// The declared length counts bytes, not characters, so a reader that stopped at the
			// character count would cut the answer short.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			// The answer has to match exactly, so a read that split or lost multi-byte characters
			// would fail.
			assertEquals(answer, new HttpPost().post(url, "summary=printer+jam"));
		} finally {
			server.stop(0);
		}
	}
}
