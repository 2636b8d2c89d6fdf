package client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.Fixture.capsule;
import static support.Fixture.TEMPORARY;

import communication.Connection;

import java.io.File;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.ServerState;
import support.Fixture;
import utils.MachineUtils;
import utils.ObjectUtils;

/**
 * The server in RECOVERY with the capsules a and b, and the client against it.
 */
public class RecoveryTest {
	private static final String A = "a.arc.gz.cap", B = "b.arc.gz.cap";
	private static PipedOutputStream console;

	@BeforeClass
	public static void startServer() throws Exception {
		Fixture.clean();
		Fixture.loadCapsules(3000, 5000);
		console = Fixture.startServer(ServerState.RECOVERY, 3, 10);
	}

	@AfterClass
	public static void stopServerOnZero() throws Exception {
		console.write("0\n".getBytes());
		console.flush();
		Fixture.await(() -> {
			try (Socket socket = new Socket("localhost", 7000)) {
				return false;
			} catch (IOException e) {
				return true;
			}
		});
	}

	@Before
	public void reset() throws Exception {
		Fixture.cleanClient();
		Fixture.sql("DELETE FROM capsules_temporary");
		Fixture.sql("UPDATE capsules SET restored = FALSE");
		Fixture.sql("DELETE FROM identifiers");
		for (File file : TEMPORARY.listFiles()) {
			file.delete();
		}
	}

	private static RarcServer login(Identifier identifier) throws Exception {
		Connection connection = MachineUtils.getSecureConnectionControlled("rarc-server.example", 7000, 100000);
		RarcServer server = new RarcServer(connection);
		if (!server.login(identifier)) {
			connection.close();
			return null;
		}
		assertEquals(ServerState.RECOVERY, server.getState());
		return server;
	}

	@Test
	public void serverTakesUploadsResumedFromWhatItHas() throws Exception {
		Identifier identifier = Fixture.identifier("up@example.org", 1);
		File temporary = new File(TEMPORARY, A + "up@example.org1.tmp");
		byte[] a = capsule(A);

		Connection connection = MachineUtils.getSecureConnectionControlled("rarc-server.example", 7000, 100000);
		RarcServer server = new RarcServer(connection);
		assertTrue(server.login(identifier));
		assertEquals(ServerState.RECOVERY, server.getState());
		server.sendOfferedSpace(777L);
		assertFalse("unknown capsule", server.verifyUploadCapsule("x.cap"));
		assertTrue(server.verifyUploadCapsule(A));
		assertEquals(0, server.uploadCapsule(A));
		server.sendCapsuleBytes(a, 0, 1000);
		connection.flush();
		Fixture.await(() -> temporary.length() == 1000);
		connection.close();

		RarcServer[] again = new RarcServer[1];
		Fixture.await(() -> {
			try {
				return (again[0] = login(identifier)) != null;
			} catch (Exception e) {
				return false;
			}
		});
		server = again[0];
		server.sendOfferedSpace(777L);
		assertTrue("incomplete", server.verifyUploadCapsule(A));
		assertEquals(1000, server.uploadCapsule(A));
		server.sendCapsuleBytes(a, 1000, a.length - 1000);
		assertFalse("complete", server.verifyUploadCapsule(A));
		assertArrayEquals(a, Files.readAllBytes(temporary.toPath()));
		assertEquals(Boolean.TRUE, Fixture.value("SELECT complete FROM capsules_temporary WHERE name = ? AND id = 1", A));

		Fixture.sql("UPDATE capsules SET restored = TRUE WHERE name = ?", A);
		assertFalse("restored", server.verifyUploadCapsule(A));
		assertFalse(temporary.exists());
		assertNull(Fixture.value("SELECT 1 FROM capsules_temporary WHERE name = ?", A));
		server.logout();
		assertEquals(777L, ((Number) Fixture.value("SELECT offered_space FROM identifiers WHERE id = 1")).longValue());
	}

	@Test
	public void clientUploadsTheCapsulesItHolds() throws Exception {
		ObjectUtils.store(Fixture.identifier("client@example.org", 2), "identifier");
		Register register = new Register();
		for (String name : new String[] { A, B }) {
			Files.write(new File(name).toPath(), capsule(name));
			register.insert(name, capsule(name).length);
		}
		register.save("register");

		Fixture.runClient(() -> {
			try {
				return Long.valueOf(2).equals(Fixture.value("SELECT COUNT(*) FROM capsules_temporary WHERE complete"));
			} catch (Exception e) {
				return false;
			}
		});
		for (String name : new String[] { A, B }) {
			assertArrayEquals(capsule(name), Files.readAllBytes(new File(TEMPORARY, name + "client@example.org2.tmp").toPath()));
		}
	}
}
