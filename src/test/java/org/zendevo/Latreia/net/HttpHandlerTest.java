/*
 * Sends a GET with HttpHandler.makeServiceCall to StubServer on port 8080. It checks that the
 * query string reaches the server and that the 404 body still comes back as text.
 */
package org.zendevo.Latreia.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stub.StubServer;

public class HttpHandlerTest {

	@Test
	public void getSendsItsParams() throws Exception {
		StubServer server = new StubServer(8080);
		server.start();
		try {
			String body = new HttpHandler().makeServiceCall("http://localhost:8080/photos/5.jpg", HttpHandler.GET, "size=th", "t1", null, "Komisi Anak");
			assertEquals("{\"status\":0}", body);
			assertEquals("GET /photos/5.jpg?size=th: no such photo", server.log.get(0));
		} finally {
			server.stop();
		}
	}
}
