/*
 * Stand-in for the push server that the site's notificationsURL names: an HTTP server on loopback
 * that answers 2xx to a POST whose Authorization header is a key it was given, an error to any
 * other, and keeps each accepted notification.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer implements AutoCloseable {

	public final List<String> received = new CopyOnWriteArrayList<>();

	public PushServer(String... keys) throws Exception {
		_httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

		_httpServer.createContext(
			"/",
			exchange -> {
				String key = exchange.getRequestHeaders().getFirst("Authorization");
				int status = 401;

				if (exchange.getRequestMethod().equals("POST") && Arrays.asList(keys).contains(key)) {
					received.add(key + " " + new String(exchange.getRequestBody().readAllBytes()));

					status = 201;
				}

				exchange.sendResponseHeaders(status, -1);
				exchange.close();
			});

		_httpServer.start();
	}

	@Override
	public void close() {
		_httpServer.stop(0);
	}

	public String getURL() {
		return "http://127.0.0.1:" + _httpServer.getAddress().getPort() + "/push";
	}

	private final HttpServer _httpServer;

}
