/*
 * Tests the REPLICATION side against one shared server. It covers login rules, which capsules are
 * handed out and in what order, ranged downloads and state checks, then whole ReplicationProcess
 * sessions and a full client run. Each test starts with zero replications, no identifiers and a
 * clean client directory, so capsules are handed out in name order a, b, c.
 */
package client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static support.Fixture.CAPSULES;
import static support.Fixture.capsule;

import capsules.CapsuleSpecification;
import capsules.CapsuleState;

import communication.Connection;
import communication.ConnectionException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import security.MessageDigestSHA1;
import server.ServerState;
import support.Fixture;
import utils.MachineUtils;
import utils.ObjectUtils;

/**
 * The server in REPLICATION (MaxReplication 3, MaxClients 2) with the capsules a, b and c, and the
 * client against it. The server is never stopped here: its manager ends the JVM when it stops.
 */
public class ReplicationTest {
	private static final String A = "a.arc.gz.cap", B = "b.arc.gz.cap", C = "c.arc.gz.cap";

	@BeforeClass
	public static void startServer() throws Exception {
		Fixture.clean();
		Fixture.loadCapsules(3000, 5000, 7000);
		Fixture.startServer(ServerState.REPLICATION, 3, 2);
	}

	@Before
	public void reset() throws Exception {
		Fixture.cleanClient();
		Fixture.sql("UPDATE capsules SET replications = 0");
		Fixture.sql("DELETE FROM identifiers");
	}

	private static RarcServer connect(List<String> downloads) throws ConnectionException {
		Connection connection = MachineUtils.getSecureConnectionControlled("rarc-server.example", 7000, 100000);
		// Records each download request as name@offset before sending it, so tests can assert what
		// was fetched and from where; connect(null) appears only where nothing is downloaded.
		return new RarcServer(connection) {
			@Override
			public void downloadCapsule(String nameCapsule, long offset) throws ConnectionException {
				downloads.add(nameCapsule + "@" + offset);
				super.downloadCapsule(nameCapsule, offset);
			}
		};
	}

	@Test
	public void serverLogsInHandsOutChecksAndServesCapsules() throws Exception {
		Identifier identifier = Fixture.identifier("server@example.org", 1);
		RarcServer server = connect(new ArrayList<>());
		assertTrue(server.login(identifier));
		assertEquals(ServerState.REPLICATION, server.getState());
		server.sendOfferedSpace(123456789L);
		Fixture.failedAccept();

		// The identifier is still logged in on server, so a second login with it is refused.
		assertFalse("logged in twice", connect(null).login(identifier));
		assertFalse("bad signature", connect(null).login(new Identifier(identifier.getSealedInfo(), new byte[20])));
		Identifier unknown = Fixture.identifier("unknown@example.org", 2);
		// The row is deleted after the identifier is made, so the server finds no match at login.
		Fixture.sql("DELETE FROM identifiers WHERE id = 2");
		assertFalse("unknown identifier", connect(null).login(unknown));
		RarcServer second = connect(null);
		assertTrue(second.login(Fixture.identifier("second@example.org", 3)));
		// With server and second logged in both MaxClients slots are taken, and a third login
		// throws rather than returning false.
		assertThrows("over MaxClients", ConnectionException.class, () -> connect(null).login(Fixture.identifier("third@example.org", 4)));
		second.getState();
		second.logout();

		// least replicated first, at most MaxReplication a connection
		Fixture.sql("UPDATE capsules SET replications = 1 WHERE name = ?", A);
		// With A at one replication and B and C at none, the order is B, C, then A, and a fourth
		// request gives null.
		assertEquals(B, server.getCapsuleSpecification().getName());
		assertEquals(C, server.getCapsuleSpecification().getName());
		assertEquals(A, server.getCapsuleSpecification().getName());
		assertNull(server.getCapsuleSpecification());

		byte[] b = capsule(B);
		// Requests B from byte 1000, then collects b.length - 1000 bytes in chunks of up to 1024,
		// which must equal B's tail.
		server.downloadCapsule(B, 1000);
		byte[] received = new byte[b.length - 1000];
		byte[] buffer = new byte[1024];
		for (int at = 0, n; at < received.length; at += n) {
			n = server.getCapsuleBytes(buffer);
			System.arraycopy(buffer, 0, received, at, n);
		}
		assertArrayEquals(Arrays.copyOfRange(b, 1000, b.length), received);

		byte[] hash = new MessageDigestSHA1().digest(new File(CAPSULES, B));
		// The correct hash at full offset is CORRECT; a wrong hash at offset 10 is INCOMPLETE; a
		// wrong hash at full offset, a length one too large or an unknown name is INCORRECT.
		assertEquals(CapsuleState.CORRECT, server.getCapsuleState(new CapsuleSpecification(B, b.length, hash, b.length)));
		assertEquals(CapsuleState.INCOMPLETE, server.getCapsuleState(new CapsuleSpecification(B, b.length, new byte[20], 10)));
		assertEquals(CapsuleState.INCORRECT, server.getCapsuleState(new CapsuleSpecification(B, b.length, new byte[20], b.length)));
		assertEquals(CapsuleState.INCORRECT, server.getCapsuleState(new CapsuleSpecification(B, b.length + 1, hash, 10)));
		assertEquals(CapsuleState.INCORRECT, server.getCapsuleState(new CapsuleSpecification("x.cap", b.length, hash, b.length)));
		server.logout();

		Fixture.await(() -> {
			try {
				return Integer.valueOf(1).equals(Fixture.value("SELECT number_capsules FROM identifiers WHERE id = 1"));
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals(123456789L, ((Number) Fixture.value("SELECT offered_space FROM identifiers WHERE id = 1")).longValue());
	}

	@Test
	public void clientDownloadsTheCapsulesAndStopsOnZero() throws Exception {
		ObjectUtils.store(Fixture.identifier("client@example.org", 5), "identifier");
		long length = capsule(C).length;
		// C is last in name order, so the client runs until the register shows C at full length.
		Fixture.runClient(() -> {
			Register register = new Register();
			try {
				register.load("register");
			} catch (IOException e) {
				return false;
			}
			return register.getOffset(C) == length;
		});

		assertHeldWhole(A, B, C);
	}

	@Test
	public void replicationResumesDeletesStopsAtTheOfferedSpaceAndFetchesNothingTwice() throws Exception {
		byte[] a = capsule(A), b = capsule(B);
		// A keeps its first 1000 bytes, zero-padded, with offset 1000, so it is resumed; B has one
		// bit flipped while the register says complete, so it is deleted.
		byte[] cutShort = Arrays.copyOf(Arrays.copyOf(a, 1000), a.length);
		Files.write(new File(A).toPath(), cutShort);
		byte[] corrupted = b.clone();
		corrupted[0] ^= 1;
		Files.write(new File(B).toPath(), corrupted);
		Register register = new Register();
		register.insert(A, 1000);
		register.insert(B, b.length);
		register.save("register");

		Configuration configuration = new Configuration();
		// One byte less than A plus B, so once A is whole only A's resume at 1000 is expected.
		configuration.setOfferSpace(a.length + b.length - 1);
		assertEquals(Arrays.asList(A + "@1000"), session(Fixture.identifier("one@example.org", 6), configuration));
		assertArrayEquals(a, Files.readAllBytes(new File(A).toPath()));
		assertFalse(new File(B).exists());
		assertFalse(new File(C).exists());

		configuration.setOfferSpace(1L << 30);
		// With 1 GB offered, C and then B are fetched from 0, and A is not fetched again because
		// the register holds it.
		assertEquals(Arrays.asList(C + "@0", B + "@0"), session(Fixture.identifier("two@example.org", 7), configuration));
		assertHeldWhole(A, B, C);

		File folder = new File("folder");
		folder.mkdirs();
		MachineUtils.createEmptyFile(folder.getPath(), "empty.cap", 10);
		assertEquals(10, new File(folder, "empty.cap").length());
	}

	/** The client holds the capsules byte-identical, and the "register" file holds their lengths. */
	private static void assertHeldWhole(String... names) throws IOException {
		// Both the bytes on disk and the register offsets must be at full length.
		Register register = new Register();
		register.load("register");
		for (String name : names) {
			assertArrayEquals(name, capsule(name), Files.readAllBytes(new File(name).toPath()));
			assertEquals(capsule(name).length, register.getOffset(name));
		}
	}

	private List<String> session(Identifier identifier, Configuration configuration) throws Exception {
		List<String> downloads = new ArrayList<>();
		RarcServer server = connect(downloads);
		assertTrue(server.login(identifier));
		assertEquals(ServerState.REPLICATION, server.getState());
		// The process runs once to its end with isExecute left true, and the recorded downloads
		// are returned.
		new ReplicationProcess(server, configuration, Logger.getLogger("test"), new AtomicBoolean(true)).execute();
		server.logout();
		return downloads;
	}
}
