package appstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the app store and app server (www.appstore.example, www.appserver.example), which
 * can't be had here. It serves, on 127.0.0.1:80 and over https on 127.0.0.1:443 with its own
 * certificate for both names (appstore.p12 beside it, password "appstore"), from its own data (apps.tsv):
 * /app/list.asp, /app/ad.asp?id=N, /app/update.asp?id=N, /app/checkversion.asp?id=N, and any
 * other path as a file under files/. The list, the versions and the apks (whose links these carry) go
 * out over https alone: plain http gets 403 for them. Texts go out in GB2312, as HttpTask reads them.
 *
 * Start by hand (as root, for ports 80 and 443): java -cp target/classes appstore.AppStoreServer [folder]
 */
public class AppStoreServer implements HttpHandler {
	private static final String			GB2312		= "GB2312";

	private File						folder;
	private Map<String, Map<String, String>>	apps		= new LinkedHashMap<String, Map<String, String>>();
	private Map<String, Integer>		downloads	= new HashMap<String, Integer>();

	public AppStoreServer(File folder) throws IOException {
		this.folder = folder;
		List<String> lines = Files.readAllLines(new File(folder, "apps.tsv").toPath(), StandardCharsets.UTF_8);
		String[] columns = lines.get(0).split("\t");
		for (String line : lines.subList(1, lines.size())) {
			String[] values = line.split("\t");
			Map<String, String> app = new HashMap<String, String>();
			for (int i = 0; i < columns.length; i++) {
				app.put(columns[i], values[i]);
			}
			apps.put(app.get("id"), app);
		}
	}

	public static void main(String[] args) throws Exception {
		File folder = new File(args.length > 0 ? args[0] : "stubs/appstore");
		AppStoreServer handler = new AppStoreServer(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", handler);
		server.start();

		char[] password = "appstore".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(new File(folder, "appstore.p12")), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		secure.createContext("/", handler);
		secure.start();
		System.out.println("app store stand-in serving " + folder + " on 127.0.0.1:80 and 443");
	}

	/** Starts the stand-in once per JVM, though Robolectric loads this class once per sandbox. */
	public static void serveOnce() throws Exception {
		if (System.getProperties().put("appstore.serving", "true") == null) {
			main(new String[0]);
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		// the app asks for "//app/ad.asp" as well as "/app/list.asp"; URI would take "//app" for a host
		String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
		String query = exchange.getRequestURI().getQuery();
		Map<String, String> app = apps.get(query != null && query.startsWith("id=") ? query.substring(3) : "");
		if (!(exchange instanceof HttpsExchange) && path.matches("/app/(list\\.asp|checkversion\\.asp|apk/.*)")) {
			sendText(exchange, 403, "https only");
		} else if (path.equals("/app/list.asp")) {
			StringBuilder json = new StringBuilder();
			for (Map<String, String> a : apps.values()) {
				json.append(json.length() > 0 ? "," : "").append("{\"id\":\"").append(a.get("id")).append('"');
				for (String field : new String[] { "packge", "name", "icon", "apk", "content", "version" }) {
					json.append(",\"").append(field).append("\":\"").append(encode(a.get(field))).append('"');
				}
				json.append('}');
			}
			sendText(exchange, 200, "{\"list\":[" + json + "]}");
		} else if (path.matches("/app/(ad|update|checkversion)\\.asp") && app == null) {
			sendText(exchange, 404, "no such app");
		} else if (path.equals("/app/ad.asp")) {
			sendText(exchange, 200, app.get("ad"));
		} else if (path.equals("/app/update.asp")) {
			int count;
			synchronized (downloads) {
				count = downloads.getOrDefault(app.get("id"), 0) + 1;
				downloads.put(app.get("id"), count);
			}
			sendText(exchange, 200, String.valueOf(count));
		} else if (path.equals("/app/checkversion.asp")) {
			sendText(exchange, 200, "{\"version\":\"" + app.get("version") + "\",\"desc\":\"" + encode(app.get("desc")) + "\",\"url\":\""
					+ encode("https://www.appserver.example" + app.get("apk")) + "\"}");
		} else {
			File file = new File(folder, "files" + path);
			if (!file.isFile()) {
				sendText(exchange, 404, "not found");
			} else {
				send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
			}
		}
	}

	private static String encode(String text) throws IOException {
		return URLEncoder.encode(text, GB2312);
	}

	private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
		send(exchange, status, text.getBytes(GB2312), "text/plain; charset=" + GB2312);
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
