package support;

import client.Client;
import client.Configuration;
import client.Identifier;
import client.Information;

import communication.BandwidthConnection;

import database.ConnectionDB;
import database.Database;
import database.DatabaseMysql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Random;
import java.util.function.BooleanSupplier;

import server.Server;
import server.ServerState;

import standin.WebServer;

import utils.MachineUtils;

/**
 * What the tests share: the shipped server configuration and database, a clean working folder
 * (target/work, where the tests run), arc files loaded by CapsuleLoader, identifiers and a server.
 */
public final class Fixture {
	public static final File CAPSULES = new File("data/capsules");
	public static final File TEMPORARY = new File("data/temporary");
	public static final File ARCS = new File("data/arcs");

	public static Properties configuration() throws IOException {
		Properties properties = new Properties();
		try (FileReader reader = new FileReader(new File(System.getProperty("rarc.basedir"), "src/main/resources/server.properties"))) {
			properties.load(reader);
		}
		return properties;
	}

	public static Database database() throws IOException {
		Properties c = configuration();
		return new DatabaseMysql(c.getProperty("DatabaseHost"), c.getProperty("DatabaseUser"),
				c.getProperty("DatabasePass"), c.getProperty("DatabaseName"));
	}

	private interface Use<T> {
		T use(PreparedStatement statement) throws SQLException;
	}

	private static <T> T statement(String sql, Object[] values, Use<T> use) throws IOException, SQLException {
		ConnectionDB connectionDB = database().getConnection();
		try (PreparedStatement statement = connectionDB.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			return use.use(statement);
		} finally {
			connectionDB.close();
		}
	}

	public static void sql(String sql, Object... values) throws IOException, SQLException {
		statement(sql, values, PreparedStatement::executeUpdate);
	}

	/** The first column of the first row, or null. */
	public static Object value(String sql, Object... values) throws IOException, SQLException {
		return statement(sql, values, statement -> {
			try (ResultSet result = statement.executeQuery()) {
				return result.next() ? result.getObject(1) : null;
			}
		});
	}

	/** The bytes of a capsule in the server's capsule folder. */
	public static byte[] capsule(String name) throws IOException {
		return Files.readAllBytes(new File(CAPSULES, name).toPath());
	}

	/** Empties the database and the working folder of the client and the server. */
	public static void clean() throws IOException, SQLException {
		sql("DELETE FROM capsules_temporary");
		sql("DELETE FROM capsules");
		sql("DELETE FROM identifiers");
		cleanClient();
		for (File folder : new File[] { CAPSULES, TEMPORARY, ARCS }) {
			folder.mkdirs();
			for (File file : folder.listFiles()) {
				file.delete();
			}
		}
	}

	public static void cleanClient() {
		for (File file : new File(".").listFiles()) {
			String name = file.getName();
			if (name.endsWith(".cap") || name.equals("register") || name.equals("configuration") || name.equals("identifier")) {
				file.delete();
			}
		}
	}

	/** Writes arc files a.arc.gz, b.arc.gz... of the lengths given and loads them with CapsuleLoader. */
	public static String loadCapsules(int... lengths) throws IOException {
		Random random = new Random(lengths.length);
		for (int i = 0; i < lengths.length; i++) {
			byte[] bytes = new byte[lengths[i]];
			random.nextBytes(bytes);
			Files.write(new File(ARCS, (char) ('a' + i) + ".arc.gz").toPath(), bytes);
		}
		return capsuleLoader(ARCS.getPath());
	}

	/** Runs CapsuleLoader's option 1 on the arc folder given and returns what it printed. */
	public static String capsuleLoader(String arcFolder) throws IOException {
		Properties c = configuration();
		String answers = String.join("\n", c.getProperty("DatabaseHost"), c.getProperty("DatabaseUser"),
				c.getProperty("DatabasePass"), c.getProperty("DatabaseName"), c.getProperty("PassSignature"),
				c.getProperty("PassCipher"), "1", arcFolder, CAPSULES.getPath(), "0") + "\n";
		return run(() -> server.loader.CapsuleLoader.main(new String[0]), answers);
	}

	/** Runs a console program with the input given and returns what it printed. */
	public static String run(Runnable program, String input) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		System.setOut(new PrintStream(printed, true));
		try {
			program.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** Records the identifier in the database and seals and signs it as the registry does. */
	public static Identifier identifier(String email, int id) throws Exception {
		sql("INSERT INTO identifiers (id, email) VALUES (?, ?)", id, email);
		return WebServer.identifier(configuration(), new Information(email, id));
	}

	/**
	 * Starts server.Server on port 7000 with the shipped configuration, the test folders and the
	 * values given; what is written to the stream returned is its console input.
	 */
	public static PipedOutputStream startServer(ServerState state, int maxReplication, int maxClients) throws Exception {
		Properties c = configuration();
		c.setProperty("ServerState", state.toString());
		c.setProperty("FolderCapsule", CAPSULES.getPath());
		c.setProperty("FolderCapsuleTemporary", TEMPORARY.getPath());
		c.setProperty("MaxReplication", String.valueOf(maxReplication));
		c.setProperty("MaxClients", String.valueOf(maxClients));
		try (FileWriter writer = new FileWriter("server-test.properties")) {
			c.store(writer, null);
		}
		PipedOutputStream console = new PipedOutputStream();
		System.setIn(new PipedInputStream(console));
		Thread server = new Thread(() -> Server.main(new String[] { "server-test.properties" }));
		server.setDaemon(true);
		server.start();
		await(() -> {
			try (Socket socket = new Socket("localhost", 7000)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		// the console is read once the server waits on it
		await(() -> server.getState() == Thread.State.TIMED_WAITING);
		return console;
	}

	/**
	 * A client that leaves before the handshake, so that the server's accept fails, then one that
	 * gets through, so that the server has met the failure.
	 */
	public static void failedAccept() throws Exception {
		new Socket("localhost", 7000).close();
		MachineUtils.getSecureConnectionControlled("rarc-server.example", 7000, 100000).close();
	}

	/** Runs client.Client with a fast "configuration" until done, then stops it with "0". */
	public static void runClient(BooleanSupplier done) throws Exception {
		Configuration configuration = new Configuration();
		configuration.setOfferSpace(200L << 20);
		configuration.setBandwidth(BandwidthConnection.GB_10);
		configuration.save("configuration");
		PipedOutputStream console = new PipedOutputStream();
		System.setIn(new PipedInputStream(console));
		Thread client = new Thread(() -> Client.main(new String[0]));
		client.start();
		await(done);
		console.write("0\n".getBytes());
		console.flush();
		client.join(10000);
		if (client.isAlive()) {
			throw new AssertionError("the client still runs after 0");
		}
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}
