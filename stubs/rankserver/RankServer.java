/*
 * Stand-in for the game's rank server (not rebuilt): an in-memory HTTP server on a free loopback
 * port that answers generate_user.php, add_record.php, show_top.php and change_username.php the
 * way GameRank reads them. start() points the JVM's http proxy at it, so the app's URLs stay.
 */
package rankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RankServer {
	static class User {
		String name;
		String id;
		String password;
		/** Record per game id. */
		Map<String, Long> records = new HashMap<String, Long>();
	}

	final List<User> mUsers = new ArrayList<User>();
	final Random mRandom = new Random();
	HttpServer mServer;

	public static RankServer start() throws IOException {
		RankServer rs = new RankServer();
		rs.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		rs.mServer.createContext("/", rs::handle);
		rs.mServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + rs.mServer.getAddress().getPort());
		return rs;
	}

	public void stop() {
		mServer.stop(0);
	}

	void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String path = ex.getRequestURI().getPath();
		String answer;
		if (path.endsWith("/generate_user.php"))
			answer = generateUser();
		else if (path.endsWith("/add_record.php"))
			answer = addRecord(p);
		else if (path.endsWith("/show_top.php"))
			answer = showTop(p.get("game_id"));
		else if (path.endsWith("/change_username.php"))
			answer = changeUsername(p);
		else
			answer = null;
		byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(answer == null ? 404 : 200, body.length > 0 ? body.length : -1);
		ex.getResponseBody().write(body);
		ex.close();
	}

	static Map<String, String> params(String form) {
		Map<String, String> p = new HashMap<String, String>();
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return p;
	}

	User byName(String name) {
		for (User u : mUsers)
			if (u.name.equals(name))
				return u;
		return null;
	}

	/** The user whose uid and password match, or null. */
	User signedIn(Map<String, String> p) {
		for (User u : mUsers)
			if (u.id.equals(p.get("uid")) && u.password.equals(p.get("password")))
				return u;
		return null;
	}

	/** The name itself when it is free, else the name plus the first number that makes it free. */
	String freeName(String name) {
		String free = name;
		for (int n = 1; byName(free) != null; n++)
			free = name + n;
		return free;
	}

	String generateUser() {
		User u = new User();
		u.name = freeName("Player" + (mUsers.size() + 1));
		u.id = "" + (10001 + mUsers.size());
		u.password = Long.toHexString(mRandom.nextLong());
		mUsers.add(u);
		return "<error_code>200</error_code><username>" + u.name + "</username><user_id>" + u.id
				+ "</user_id><password>" + u.password + "</password>";
	}

	String addRecord(Map<String, String> p) {
		User u = signedIn(p);
		if (u == null)
			return "<error_code>403</error_code>";
		String game = p.get("game_id");
		long record = Long.parseLong(p.get("record"));
		u.records.put(game, record);
		int higher = 0;
		for (User other : mUsers)
			if (other.records.containsKey(game) && other.records.get(game) > record)
				higher++;
		return "<error_code>200</error_code><rank>" + higher + "</rank>";
	}

	String showTop(String game) {
		List<User> top = new ArrayList<User>();
		for (User u : mUsers)
			if (u.records.containsKey(game))
				top.add(u);
		top.sort((a, b) -> Long.compare(b.records.get(game), a.records.get(game)));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><table>");
		for (User u : top.subList(0, Math.min(1000, top.size())))
			sb.append("<tr><td>").append(u.name).append("</td><td>").append(u.records.get(game)).append("</td></tr>");
		return sb.append("</table>").toString();
	}

	String changeUsername(Map<String, String> p) {
		User u = signedIn(p);
		if (u == null)
			return "<result>fail</result>";
		String wanted = p.get("new_username");
		u.name = ""; // so that its own name counts as free
		u.name = freeName(wanted);
		if (u.name.equals(wanted))
			return "<result>success</result>";
		return "<result>success</result><newname>" + u.name + "</newname>";
	}
}
