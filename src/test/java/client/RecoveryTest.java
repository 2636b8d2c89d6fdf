/*
 * Exercises RECOVERY against one shared server. One test makes direct RarcServer calls to upload a
 * capsule over two sessions, and the other runs a whole client that uploads what it holds. Before
 * each test the client directory, temporary rows and files, identifiers and restored flags are all
 * reset. The server is stopped once, after all tests.
 */
package client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.Fixture.CAPSULES;
import static support.Fixture.capsule;
import static support.Fixture.TEMPORARY;

import capsules.CapsuleSpecification;
import capsules.CapsuleState;

import communication.Connection;

import database.DatabaseOperationsCapsules;

import java.io.File;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import security.MessageDigestSHA1;
import server.ServerState;
import server.Verifier;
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
		// Writing 0 to the server console stops it, and the await lasts until a connection to port
		// 7000 is refused.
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

	/** Logs in once the server has ended the identifier's earlier session. */
	private static RarcServer login(Identifier identifier) throws Exception {
		// A one-element array lets the lambda pass the connected RarcServer back, since a captured
		// local must be effectively final.
		RarcServer[] server = new RarcServer[1];
		Fixture.await(() -> {
			try {
				Connection connection = MachineUtils.getSecureConnectionControlled("rarc-server.example", 7000, 100000);
				server[0] = new RarcServer(connection);
				// A refused login is closed and retried, as is any exception, until the server has
				// ended the identifier's earlier session.
				if (server[0].login(identifier)) {
					return true;
				}
				connection.close();
			} catch (Exception e) {
			}
			return false;
		});
		assertEquals(ServerState.RECOVERY, server[0].getState());
		return server[0];
	}

	@Test
	public void serverTakesUploadsResumedFromWhatItHas() throws Exception {
		Identifier identifier = Fixture.identifier("up@example.org", 1);
		// The server keeps an upload in the temporary folder as the capsule name, email and id
		// followed by .tmp.
		File temporary = new File(TEMPORARY, A + "up@example.org1.tmp");
		byte[] a = capsule(A);

		Connection connection = MachineUtils.getSecureConnectionControlled("rarc-server.example", 7000, 100000);
		RarcServer server = new RarcServer(connection);
		assertTrue(server.login(identifier));
		assertEquals(ServerState.RECOVERY, server.getState());
		server.sendOfferedSpace(777L);
		Fixture.failedAccept();
		assertFalse("unknown capsule", server.verifyUploadCapsule("x.cap"));
		assertTrue(server.verifyUploadCapsule(A));
		assertEquals(0, server.uploadCapsule(A));
		server.sendCapsuleBytes(a, 0, 1000);
		connection.flush();
		// Waiting for the server to write the 1000 bytes before closing makes the second session
		// see offset 1000 rather than 0.
		Fixture.await(() -> temporary.length() == 1000);
		connection.close();

		server = login(identifier);
		server.sendOfferedSpace(777L);
		assertTrue("incomplete", server.verifyUploadCapsule(A));
		// The resumed upload starts after the 1000 bytes already held, so only a.length - 1000
		// more are sent.
		assertEquals(1000, server.uploadCapsule(A));
		server.sendCapsuleBytes(a, 1000, a.length - 1000);
		assertFalse("complete", server.verifyUploadCapsule(A));
		assertArrayEquals(a, Files.readAllBytes(temporary.toPath()));
		assertEquals(Boolean.TRUE, Fixture.value("SELECT complete FROM capsules_temporary WHERE name = ? AND id = 1", A));
		Verifier verifier = new Verifier(new DatabaseOperationsCapsules(Fixture.database().getConnection()));
		// The verifier counts the temporary file complete only at the capsule's full length, not
		// at 1000 bytes.
		assertFalse(verifier.isCapsuleTemporaryComplete(A, temporary.getName(), 1000));
		assertTrue(verifier.isCapsuleTemporaryComplete(A, temporary.getName(), a.length));
		verifier.close();

		// Once the capsule is restored, the server refuses the upload and removes both the
		// temporary file and its row.
		Fixture.sql("UPDATE capsules SET restored = TRUE WHERE name = ?", A);
		assertFalse("restored", server.verifyUploadCapsule(A));
		assertFalse(temporary.exists());
		assertNull(Fixture.value("SELECT 1 FROM capsules_temporary WHERE name = ?", A));
		byte[] hash = new MessageDigestSHA1().digest(new File(CAPSULES, A));
		assertEquals(CapsuleState.CORRECT, server.getCapsuleState(new CapsuleSpecification(A, a.length, hash, a.length)));
		server.logout();
		// The offered space is already stored right after logout, whereas number_capsules is
		// written later and so is polled.
		assertEquals(777L, ((Number) Fixture.value("SELECT offered_space FROM identifiers WHERE id = 1")).longValue());
		Fixture.await(() -> {
			try {
				return Integer.valueOf(1).equals(Fixture.value("SELECT number_capsules FROM identifiers WHERE id = 1"));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void clientUploadsTheCapsulesItHolds() throws Exception {
		// The client reads its identifier from the file identifier and its held capsules from
		// register, where both are at full length.
		ObjectUtils.store(Fixture.identifier("client@example.org", 2), "identifier");
		Register register = new Register();
		for (String name : new String[] { A, B }) {
			Files.write(new File(name).toPath(), capsule(name));
			register.insert(name, capsule(name).length);
		}
		register.save("register");

		// The client runs until both uploads are marked complete, and each temporary file must
		// then equal its capsule byte for byte.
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
