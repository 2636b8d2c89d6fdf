/*
 * Stand-in for the rArc web server, which is not part of this code: the registry that Setup posts
 * to (HTTPS, port 8443) and the update service that Updater asks (HTTP, port 8080). It keeps the
 * identifiers in the server's database and seals and signs them with the keys of the server's
 * configuration file, as the server's Authenticator expects.
 *
 * Start: standin.WebServer <server configuration> <current version> <installer file>
 * The key store comes from -Djavax.net.ssl.keyStore and -Djavax.net.ssl.keyStorePassword.
 */
package standin;

import client.Identifier;
import client.Information;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import database.ConnectionDB;
import database.DatabaseMysql;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import security.SealedObjAES;
import security.SignatureSHA1;

/**
 * Serves three HTTP handlers once start has run; stop relies on the servers that start creates, so
 * it must come after it. The registry handler decodes the form body, opens a new database
 * connection for each request and closes it in finally, and gives a new email the next id, which
 * is the largest stored id plus one (1 on an empty table). The update handler answers 200 only
 * when the query string is exactly "v=" plus the current version. The download handler reads the
 * installer file again on every request.
 */
public class WebServer {
	private final Properties configuration = new Properties();
	private final String currentVersion;
	private final String installer;
	private HttpsServer registry;
	private HttpServer update;

	public WebServer(String configurationFile, String currentVersion, String installer) throws IOException {
		try (FileReader reader = new FileReader(configurationFile)) {
			configuration.load(reader);
		}
		this.currentVersion = currentVersion;
		this.installer = installer;
	}

	public void start() throws IOException, GeneralSecurityException {
		registry = HttpsServer.create(new InetSocketAddress(8443), 0);
		registry.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		registry.createContext("/rarc/registry", this::registry);
		registry.start();

		update = HttpServer.create(new InetSocketAddress(8080), 0);
		update.createContext("/rarc/update/", this::update);
		update.createContext("/rarc/download/rArcSInstall.exe", this::download);
		update.start();
	}

	public void stop() {
		registry.stop(0);
		update.stop(0);
	}

	/**
	 * Answers 200 with the identifier, or with a "status-code" header of 409 (email in use), 401
	 * (unknown email) or 500 (database error), as IdentifierRetriver reads it.
	 */
	private void registry(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] field = pair.split("=", 2);
			form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
					field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
		}
		String email = form.get("email");
		boolean newUser = Boolean.parseBoolean(form.get("new-user"));

		int status;
		byte[] body = new byte[0];
		ConnectionDB connectionDB = null;
		try {
			connectionDB = new DatabaseMysql(configuration.getProperty("DatabaseHost"),
					configuration.getProperty("DatabaseUser"), configuration.getProperty("DatabasePass"),
					configuration.getProperty("DatabaseName")).getConnection();
			Integer id = queryId(connectionDB, "SELECT id FROM identifiers WHERE email = ?", email);
			if (newUser && id != null) {
				status = 409;
			} else if (!newUser && id == null) {
				status = 401;
			} else {
				if (id == null) {
					id = queryId(connectionDB, "SELECT COALESCE(MAX(id), 0) + 1 FROM identifiers");
					try (PreparedStatement insert = connectionDB.getConnection()
							.prepareStatement("INSERT INTO identifiers (id, email) VALUES (?, ?)")) {
						insert.setInt(1, id);
						insert.setString(2, email);
						insert.executeUpdate();
					}
				}
				body = serialize(identifier(configuration, new Information(email, id)));
				status = 200;
			}
		} catch (SQLException | GeneralSecurityException e) {
			System.out.println("Registry: " + e.getMessage());
			status = 500;
		} finally {
			if (connectionDB != null) {
				try {
					connectionDB.close();
				} catch (SQLException ignore) {
				}
			}
		}
		System.out.println("Registry: " + email + " (new user: " + newUser + ") -> " + status);
		exchange.getResponseHeaders().add("status-code", String.valueOf(status));
		send(exchange, 200, body);
	}

	private static Integer queryId(ConnectionDB connectionDB, String sql, Object... values) throws SQLException {
		try (PreparedStatement query = connectionDB.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				query.setObject(i + 1, values[i]);
			}
			try (ResultSet result = query.executeQuery()) {
				return result.next() ? result.getInt(1) : null;
			}
		}
	}

	/**
	 * The Identifier: the information sealed with PassCipher and signed with PassSignature of the
	 * server's configuration.
	 */
	public static Identifier identifier(Properties configuration, Information information) throws IOException, GeneralSecurityException {
		return new Identifier(
				new SealedObjAES(configuration.getProperty("PassCipher").getBytes("UTF-8")).getSealedObj(information),
				new SignatureSHA1(configuration.getProperty("PassSignature").getBytes("UTF-8")).getSignature(information));
	}

	private static byte[] serialize(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/**
	 * 410 Gone when the asked version is not the current one, else 200.
	 */
	private void update(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		boolean current = ("v=" + currentVersion).equals(query);
		System.out.println("Update: " + query + " -> " + (current ? "current" : "old"));
		send(exchange, current ? 200 : 410, new byte[0]);
	}

	private void download(HttpExchange exchange) throws IOException {
		System.out.println("Download: " + installer);
		send(exchange, 200, Files.readAllBytes(Paths.get(installer)));
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		if (args.length != 3) {
			System.out.println("Sintaxe: java standin.WebServer <server configuration> <current version> <installer file>");
			return;
		}
		new WebServer(args[0], args[1], args[2]).start();
		System.out.println("Web stand-in: registry on https://server.example:8443, update on http://server.example:8080");
	}
}
