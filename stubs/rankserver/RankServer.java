/*
 * Stand-in for the game's rank server (not rebuilt): an in-memory HTTP server on a free loopback
 * port that answers generate_user.php, add_record.php, show_top.php and change_username.php the
 * way GameRank reads them. start() points the JVM's http proxy at it, so the app's URLs stay.
 * https URLs reach it through the JVM's https proxy: a CONNECT tunnel to the same handler behind
 * TLS, with a certificate for rankserver.example made by the JDK's keytool and trusted by this JVM.
 */
package rankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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
	/** Paths of the requests that came over plain http. */
	public final List<String> mPlainPaths = new ArrayList<String>();
	HttpServer mServer;
	HttpsServer mTlsServer;
	ServerSocket mTunnel;
	static SSLContext sTls;

	public static RankServer start() throws IOException {
		RankServer rs = new RankServer();
		InetAddress lo = InetAddress.getLoopbackAddress();
		rs.mServer = HttpServer.create(new InetSocketAddress(lo, 0), 0);
		rs.mServer.createContext("/", rs::handle);
		rs.mServer.start();
		rs.mTlsServer = HttpsServer.create(new InetSocketAddress(lo, 0), 0);
		rs.mTlsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		rs.mTlsServer.createContext("/", rs::handle);
		rs.mTlsServer.start();
		rs.mTunnel = new ServerSocket(0, 50, lo);
		new Thread(rs::acceptTunnels).start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + rs.mServer.getAddress().getPort());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + rs.mTunnel.getLocalPort());
		return rs;
	}

	public void stop() throws IOException {
		mServer.stop(0);
		mTlsServer.stop(0);
		mTunnel.close();
	}

	/** A key and certificate for rankserver.example, made once, which this JVM's https trusts. */
	static synchronized SSLContext tls() throws IOException {
		if (sTls == null) {
			File store = new File(Files.createTempDirectory("rankserver").toFile(), "key.p12");
			char[] pass = Long.toHexString(new Random().nextLong()).toCharArray();
			try {
				int exit = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-keyalg", "EC", "-alias", "rankserver", "-dname", "CN=rankserver.example",
						"-ext", "SAN=dns:rankserver.example,dns:www.rankserver.example", "-storetype", "PKCS12",
						"-keystore", store.getPath(), "-storepass", new String(pass)).inheritIO().start().waitFor();
				if (exit != 0)
					throw new IOException("keytool exited with " + exit);
				KeyStore ks = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(store)) {
					ks.load(in, pass);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
				kmf.init(ks, pass);
				TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
				tmf.init(ks);
				SSLContext tls = SSLContext.getInstance("TLS");
				tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
				HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
				sTls = tls;
			} catch (GeneralSecurityException | InterruptedException e) {
				throw new IOException(e);
			}
		}
		return sTls;
	}

	/** The https proxy: answers each CONNECT, then pipes the tunnel to the TLS server. */
	void acceptTunnels() {
		try {
			while (true) {
				Socket client = mTunnel.accept();
				InputStream in = client.getInputStream();
				for (int c, last = 0; (c = in.read()) >= 0 && !(c == '\n' && last == '\n');)
					if (c != '\r')
						last = c;
				Socket server = new Socket(InetAddress.getLoopbackAddress(), mTlsServer.getAddress().getPort());
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				pipe(in, server.getOutputStream(), server);
				pipe(server.getInputStream(), client.getOutputStream(), client);
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	static void pipe(InputStream from, OutputStream to, Closeable end) {
		Thread t = new Thread(() -> {
			try (Closeable c = end) {
				from.transferTo(to);
			} catch (IOException e) {
				// the other side closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String path = ex.getRequestURI().getPath();
		if (!(ex instanceof HttpsExchange))
			mPlainPaths.add(path);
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
