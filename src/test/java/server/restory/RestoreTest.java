/*
 * Checks the restore console program: uploads waiting in the temporary folder are checked, valid
 * ones go back into the capsule folder and are marked restored, and invalid ones are reported and
 * stay out. Answers are fed through System.in in the order the program reads them, and its output
 * is taken from System.out. The second test gives a wrong database password and expects the
 * program to end before recovery starts.
 */
package server.restory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.Fixture.CAPSULES;
import static support.Fixture.TEMPORARY;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import support.Fixture;

public class RestoreTest {

	@Test
	public void restoresTheValidUploadsAndReportsTheInvalidOnes() throws Exception {
		Fixture.clean();
		Fixture.loadCapsules(3000, 5000);
		byte[] a = Files.readAllBytes(new File(CAPSULES, "a.arc.gz.cap").toPath());
		byte[] b = Files.readAllBytes(new File(CAPSULES, "b.arc.gz.cap").toPath());
		// Flipping one bit of byte 100 makes b's upload differ from the capsule that was loaded.
		b[100] ^= 1;
		Files.write(new File(TEMPORARY, "a.arc.gz.capr@example.org1.tmp").toPath(), a);
		Files.write(new File(TEMPORARY, "b.arc.gz.capr@example.org1.tmp").toPath(), b);
		for (String name : new String[] { "a.arc.gz.cap", "b.arc.gz.cap" }) {
			Fixture.sql("INSERT INTO capsules_temporary (name, email, id, complete) VALUES (?, 'r@example.org', 1, TRUE)", name);
			// The originals are removed, so a capsule in the folder afterwards can only have come
			// from restore.
			new File(CAPSULES, name).delete();
		}

		Properties c = Fixture.configuration();
		System.setIn(new ByteArrayInputStream(String.join("\n", c.getProperty("DatabaseHost"), c.getProperty("DatabaseUser"),
				c.getProperty("DatabasePass"), c.getProperty("DatabaseName"), c.getProperty("PassSignature"),
				c.getProperty("PassCipher"), CAPSULES.getPath(), TEMPORARY.getPath(), "1\n").getBytes()));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// The thread is a daemon and is never joined, so a program still blocked on input
			// cannot keep the JVM alive; the test waits only for the stop marker.
			Thread restore = new Thread(() -> Restore.main(new String[0]));
			restore.setDaemon(true);
			restore.start();
			Fixture.await(() -> printed.toString().contains("---Stop Recovery---"));
		} finally {
			// System.out is restored even when the wait times out.
			System.setOut(out);
		}

		assertTrue(printed.toString(), printed.toString().contains("Valid capsule : a.arc.gz.cap"));
		assertTrue(printed.toString(), printed.toString().contains("Invalid capsule : b.arc.gz.cap"));
		assertArrayEquals(a, Files.readAllBytes(new File(CAPSULES, "a.arc.gz.cap").toPath()));
		// The corrupted upload is not copied back.
		assertFalse(new File(CAPSULES, "b.arc.gz.cap").exists());
		assertEquals(Boolean.TRUE, Fixture.value("SELECT restored FROM capsules WHERE name = 'a.arc.gz.cap'"));
		assertEquals(Boolean.FALSE, Fixture.value("SELECT restored FROM capsules WHERE name = 'b.arc.gz.cap'"));
	}

	@Test
	public void endsWhenTheDatabaseRefusesIt() throws Exception {
		Properties c = Fixture.configuration();
		// Fixture.run calls main on this thread, so the program must return before the check below
		// runs.
		String printed = Fixture.run(() -> Restore.main(new String[0]), String.join("\n", c.getProperty("DatabaseHost"),
				c.getProperty("DatabaseUser"), "wrong", c.getProperty("DatabaseName"), CAPSULES.getPath(), TEMPORARY.getPath(), "1\n"));
		assertFalse(printed, printed.contains("---Start Recovery---"));
	}
}
