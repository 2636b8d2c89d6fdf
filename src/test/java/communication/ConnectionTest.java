/*
 * Runs each client connection type against its server manager on localhost and checks that every
 * kind of value comes back unchanged. exchange runs the server side as an echo on its own thread
 * and plays the client on the calling thread. It then joins the echo with get, so a failure on the
 * server side also fails the test. The second test times a bandwidth-limited receive and checks
 * that the server refuses an object outside the protocol.
 */
package communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import client.Operation;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class ConnectionTest {
	/**
	 * Lets exchange take either a manager's accept method or a client constructor as the way to
	 * open its side.
	 */
	private interface Open {
		Connection open() throws ConnectionException;
	}

	private static final Operation OBJECT = Operation.LOGIN;

	private static byte[] receive(Connection connection, int length) throws ConnectionException {
		// values sent after the bytes share their block: read no further than the bytes
		byte[] received = new byte[length];
		// receiveBytes may fill less than the buffer, so n advances the offset by what actually
		// arrived. Buffers are at most 1024 bytes and never more than what remains: for 3000
		// bytes, the asks are 1024, 1024 and 952 if each read fills.
		for (int at = 0, n; at < length; at += n) {
			byte[] buffer = new byte[Math.min(1024, length - at)];
			n = connection.receiveBytes(buffer);
			System.arraycopy(buffer, 0, received, at, n);
		}
		return received;
	}

	/**
	 * The client sends each kind of value, bytes between objects, and the server echoes it back; the
	 * client waits for the echo of the bytes before it sends more.
	 */
	private static void exchange(Open server, Open client) throws Exception {
		byte[] bytes = new byte[3000];
		new Random(3).nextBytes(bytes);
		FutureTask<Void> echo = new FutureTask<>(() -> {
			Connection connection = server.open();
			// The echo receives in the same order the client sends, and it sends the bytes back
			// before it reads the string.
			connection.send(connection.receiveBoolean());
			connection.send(connection.receiveObject());
			connection.send(receive(connection, bytes.length));
			connection.send(connection.receiveString());
			connection.send(connection.receiveLong());
			// Flushing before close pushes the buffered string and long out to the client.
			connection.flush();
			connection.close();
			return null;
		});
		new Thread(echo).start();

		Connection connection = client.open();
		connection.send(true);
		connection.send(OBJECT);
		connection.send(bytes, 0, bytes.length);
		assertTrue(connection.receiveBoolean());
		assertEquals(OBJECT, connection.receiveObject());
		assertArrayEquals(bytes, receive(connection, bytes.length));
		connection.send("rArc");
		connection.send(1L << 40);
		// Without this flush, the string and long could stay buffered while the client blocks
		// waiting for their echo.
		connection.flush();
		assertEquals("rArc", connection.receiveString());
		assertEquals(1L << 40, connection.receiveLong());
		connection.close();
		// get rethrows any exception the echo thread hit.
		echo.get();
	}

	@Test(timeout = 60000)
	public void plainSecureAndControlledConnectionsCarryEveryKindOfValue() throws Exception {
		ServerConnectionManager plain = new ServerConnectionManager(7101);
		// One plain manager accepts both the plain and the controlled client in turn.
		exchange(plain::acceptConnection, () -> new ClientConnection("localhost", 7101));
		exchange(plain::acceptConnection, () -> new ClientConnectionControlled("localhost", 7101, 1000));
		plain.close();

		ServerSecureConnectionManager secure = new ServerSecureConnectionManager(7102);
		exchange(secure::acceptConnection, () -> new ClientSecureConnection("rarc-server.example", 7102));
		// The accept runs on a thread whose result is never read, only so the failing handshake
		// has a peer.
		new Thread(new FutureTask<>(secure::acceptConnection)).start();
		assertThrows("a name the certificate does not hold", ConnectionException.class, () -> new ClientSecureConnection("localhost", 7102));
		secure.close();

		ServerSecureConnectionManagerControlled controlled = new ServerSecureConnectionManagerControlled(7103, 1000);
		exchange(controlled::acceptConnection, () -> new ClientSecureConnectionControlled("rarc-server.example", 7103, 1000));
		controlled.close();
	}

	@Test(timeout = 60000)
	public void controlledClientReceivesWithinItsBandwidthAndObjectsOutsideTheProtocolAreRefused() throws Exception {
		ServerConnectionManager plain = new ServerConnectionManager(7104);
		FutureTask<Connection> accept = new FutureTask<>(plain::acceptConnection);
		new Thread(accept).start();
		Connection connection = new ClientConnectionControlled("localhost", 7104, 1);
		// The server side is the accepted connection, obtained once the client has connected.
		Connection server = accept.get();
		server.send(new byte[256]);
		long start = System.currentTimeMillis();
		receive(connection, 256);
		// At the 128 bytes a second of the message, 256 bytes take about 2000 ms; the 1500 ms
		// bound leaves room for timer slack.
		assertTrue("128 bytes a second", System.currentTimeMillis() - start >= 1500);

		// The cast selects the object overload of send for the list.
		connection.send((Object) Arrays.asList("capsule", "state"));
		assertThrows(ConnectionException.class, server::receiveObject);
		connection.close();
		server.close();
		plain.close();
	}
}
