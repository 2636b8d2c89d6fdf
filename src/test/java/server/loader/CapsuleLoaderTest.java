/*
 * Checks that the capsule loader turns each arc file into exactly one capsule and that a second
 * run creates none. Decrypting a capsule with the configured cipher key gives the arc's bytes
 * followed by the arc's signature. The capsules table records the capsule's length and the Base64
 * of its SHA-1 digest. A missing arc folder is reported in the output.
 */
package server.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.Fixture.ARCS;
import static support.Fixture.CAPSULES;

import com.Ostermiller.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import security.CipherFileAES;
import security.MessageDigestSHA1;
import security.SignatureSHA1;
import support.Fixture;

public class CapsuleLoaderTest {

	@Test
	public void loadsEachArcIntoASignedEncryptedCapsuleOnce() throws Exception {
		Fixture.clean();
		// Two arcs are written, a.arc.gz of 3000 bytes and b.arc.gz of 5000, and the loader's
		// printed output is returned.
		String first = Fixture.loadCapsules(3000, 5000);
		assertTrue(first, first.contains("a.arc.gz) created") && first.contains("b.arc.gz) created"));

		Properties c = Fixture.configuration();
		File capsule = new File(CAPSULES, "b.arc.gz.cap");
		File plain = new File("plain");
		new CipherFileAES(c.getProperty("PassCipher").getBytes("UTF-8")).decrypt(capsule, plain);
		byte[] arc = Files.readAllBytes(new File(ARCS, "b.arc.gz").toPath());
		byte[] content = Files.readAllBytes(plain.toPath());
		// The first arc.length bytes must be the arc itself; the rest, checked next, is its
		// signature.
		assertArrayEquals(arc, Arrays.copyOf(content, arc.length));
		assertArrayEquals(new SignatureSHA1(c.getProperty("PassSignature").getBytes("UTF-8")).getSignature(new File(ARCS, "b.arc.gz")),
				Arrays.copyOfRange(content, arc.length, content.length));

		assertEquals(capsule.length(), ((Number) Fixture.value("SELECT length FROM capsules WHERE name = ?", "b.arc.gz.cap")).longValue());
		assertEquals(Base64.encodeToString(new MessageDigestSHA1().digest(capsule)),
				Fixture.value("SELECT hash FROM capsules WHERE name = ?", "b.arc.gz.cap"));
		// Exactly two files remain in the capsule folder, one per arc, with nothing else left
		// beside them.
		assertEquals(2, CAPSULES.list().length);

		String again = Fixture.loadCapsules(3000, 5000);
		// The second run reports both arcs as already existing instead of creating them again.
		assertTrue(again, again.contains("a.arc.gz) already exists") && again.contains("b.arc.gz) already exists"));

		String missing = Fixture.capsuleLoader("no-such-folder");
		assertTrue(missing, missing.contains("The folder of arcs does not exist"));
	}
}
