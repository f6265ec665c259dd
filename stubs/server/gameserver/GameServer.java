package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the game's server, which can't be had here. It listens on 127.0.0.1 at the port
 * that http.proxyPort names, so every HTTP request of the app (which names a fixed address)
 * reaches it as a proxy request. POST /login answers with login.json beside this folder (the ad
 * configuration) and prints the form it received; GET /gamedatas/NAME serves gamedatas/NAME.
 */
public class GameServer {

	/** The last form posted to /login, as received. */
	public static volatile String lastForm = null;

	private static HttpServer server = null;

	private static final Path DATA = Paths.get(System.getProperty("gameserver.dir", "stubs/server"));

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		int port = Integer.parseInt(System.getProperty("http.proxyPort"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/login", GameServer::login);
		server.createContext("/gamedatas/", GameServer::gameData);
		server.start();
		System.out.println("server: listening on 127.0.0.1:" + port);
	}

	private static void login(HttpExchange exchange) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		lastForm = form;
		System.out.println("server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form);
		reply(exchange, 200, Files.readAllBytes(DATA.resolve("login.json")));
	}

	private static void gameData(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/gamedatas/".length());
		Path file = DATA.resolve("gamedatas").resolve(name).normalize();
		System.out.println("server: GET " + exchange.getRequestURI());
		if (name.isEmpty() || !file.startsWith(DATA.resolve("gamedatas")) || !Files.isRegularFile(file)) {
			reply(exchange, 404, new byte[0]);
		} else {
			reply(exchange, 200, Files.readAllBytes(file));
		}
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
