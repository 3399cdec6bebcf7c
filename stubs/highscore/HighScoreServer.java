/*
 * Stand-in for the game's high-score server, which cannot be had: it answers the two requests the
 * game sends, with its state in memory. The emulator's JVM reaches it through the settings
 * http.proxyHost=127.0.0.1 and http.proxyPort=<port>, so the game's URLs stay as they are.
 */
package highscore;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HighScoreServer {
	private final Map<String, Integer> scores = new HashMap<String, Integer>();
	private final HttpServer server;

	public HighScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/hs/register.php", exchange -> answer(exchange, register(nick(exchange))));
		server.createContext("/hs/hs.php", exchange -> answer(exchange, score(nick(exchange),
				Integer.parseInt(parameters(exchange).get("score")))));
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** "0" when the nickname is registered now, "1" when it is empty or already held. */
	public synchronized String register(String nick) {
		if (nick.isEmpty() || scores.containsKey(nick))
			return "1";
		scores.put(nick, null);
		return "0";
	}

	/**
	 * Keeps the score, the play time in seconds, where the shorter ranks first. Answers
	 * players:rank:score1:nick1:score2:nick2:score3:nick3, with "-" for places no one holds.
	 */
	public synchronized String score(String nick, int score) {
		scores.put(nick, score);
		List<String> ranked = new ArrayList<String>();
		for (Map.Entry<String, Integer> entry : scores.entrySet())
			if (entry.getValue() != null)
				ranked.add(entry.getKey());
		ranked.sort((a, b) -> scores.get(a).equals(scores.get(b)) ? a.compareTo(b)
				: scores.get(a).compareTo(scores.get(b)));
		StringBuilder answer = new StringBuilder(ranked.size() + ":" + (ranked.indexOf(nick) + 1));
		for (int place = 0; place < 3; place++)
			answer.append(place < ranked.size() ? ":" + scores.get(ranked.get(place)) + ":" + ranked.get(place) : ":-:-");
		return answer.toString();
	}

	private static String nick(HttpExchange exchange) throws IOException {
		String nick = parameters(exchange).get("nick");
		return nick == null ? "" : nick;
	}

	private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		return parameters;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		HighScoreServer server = new HighScoreServer(Integer.parseInt(args[0]));
		System.out.println("high-score stand-in on 127.0.0.1:" + server.port());
	}
}
