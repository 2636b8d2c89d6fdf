package communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class ConnectionTest {
	private interface Open {
		Connection open() throws ConnectionException;
	}

	private static final List<String> OBJECT = Arrays.asList("capsule", "state");

	private static byte[] receive(Connection connection, int length) throws ConnectionException {
		// values sent after the bytes share their block: read no further than the bytes
		byte[] received = new byte[length];
		for (int at = 0, n; at < length; at += n) {
			byte[] buffer = new byte[Math.min(1024, length - at)];
			n = connection.receiveBytes(buffer);
			System.arraycopy(buffer, 0, received, at, n);
		}
		return received;
	}

	/** The client sends each kind of value, bytes between objects, and the server echoes it back. */
	private static void exchange(Open server, Open client) throws Exception {
		byte[] bytes = new byte[3000];
		new Random(3).nextBytes(bytes);
		FutureTask<Void> echo = new FutureTask<>(() -> {
			Connection connection = server.open();
			connection.send(connection.receiveBoolean());
			connection.send(connection.receiveObject());
			connection.send(receive(connection, bytes.length));
			connection.send(connection.receiveString());
			connection.send(connection.receiveLong());
			connection.flush();
			connection.close();
			return null;
		});
		new Thread(echo).start();

		Connection connection = client.open();
		connection.send(true);
		connection.send(OBJECT);
		connection.send(bytes, 0, bytes.length);
		connection.send("rArc");
		connection.send(1L << 40);
		connection.flush();
		assertTrue(connection.receiveBoolean());
		assertEquals(OBJECT, connection.receiveObject());
		assertArrayEquals(bytes, receive(connection, bytes.length));
		assertEquals("rArc", connection.receiveString());
		assertEquals(1L << 40, connection.receiveLong());
		connection.close();
		echo.get();
	}

	@Test
	public void plainSecureAndControlledConnectionsCarryEveryKindOfValue() throws Exception {
		ServerConnectionManager plain = new ServerConnectionManager(7101);
		exchange(plain::acceptConnection, () -> new ClientConnection("localhost", 7101));
		exchange(plain::acceptConnection, () -> new ClientConnectionControlled("localhost", 7101, 1000));
		plain.close();

		ServerSecureConnectionManager secure = new ServerSecureConnectionManager(7102);
		exchange(secure::acceptConnection, () -> new ClientSecureConnection("rarc-server.example", 7102));
		secure.close();

		ServerSecureConnectionManagerControlled controlled = new ServerSecureConnectionManagerControlled(7103, 1000);
		exchange(controlled::acceptConnection, () -> new ClientSecureConnectionControlled("rarc-server.example", 7103, 1000));
		controlled.close();
	}
}
