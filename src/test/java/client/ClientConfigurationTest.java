/*
 * Checks how the Client constructor treats the configuration file and the capsules already in the
 * working directory.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import communication.BandwidthConnection;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.logging.Logger;

import org.junit.Assume;
import org.junit.Test;

import support.Fixture;
import utils.MachineUtils;

public class ClientConfigurationTest {

	@Test
	public void offeredSpaceUnderTheMinimumIsResetWithExcessCapsulesDeletedAndSettingsAreSaved() throws Exception {
		Fixture.cleanClient();
		try (FileWriter writer = new FileWriter("configuration")) {
			// 5 is below the minimum, so the constructor must reset it to 100 MB; the two 60 MB
			// capsules below total 120 MB, so exactly one must be deleted.
			writer.write("OfferSpace=5\nBandwidth=MB_1\n");
		}
		for (String name : new String[] { "x.cap", "y.cap" }) {
			try (RandomAccessFile file = new RandomAccessFile(name, "rw")) {
				file.setLength(60L << 20);
			}
		}

		Client client = new Client(Logger.getLogger("test"), null, new Configuration());
		assertEquals(100L << 20, client.getConfiguration().getOfferSpace());
		assertEquals(1, MachineUtils.getFilesNames(".", ".cap").length);

		// The setters also save the configuration file, which the fresh Configuration loaded below
		// must reflect.
		client.setOfferSpace(300L << 20);
		client.setBandwidth(BandwidthConnection.MB_2);
		Configuration saved = new Configuration();
		saved.load("configuration");
		assertEquals(300L << 20, saved.getOfferSpace());
		assertEquals(BandwidthConnection.MB_2, saved.getBandwidth());
	}

	@Test(timeout = 60000)
	public void aCapsuleThatCanNotBeDeletedEndsTheCleaning() throws Exception {
		Fixture.cleanClient();
		try (RandomAccessFile file = new RandomAccessFile("z.cap", "rw")) {
			file.setLength(200L << 20);
		}
		// chattr +i makes the capsule undeletable; where chattr fails the test is skipped, and the
		// timeout fails it if the constructor never returns.
		Assume.assumeTrue(new ProcessBuilder("chattr", "+i", "z.cap").start().waitFor() == 0);
		try {
			new Client(Logger.getLogger("test"), null, new Configuration());
			assertTrue(new File("z.cap").exists());
		} finally {
			new ProcessBuilder("chattr", "-i", "z.cap").start().waitFor();
			new File("z.cap").delete();
		}
	}
}
