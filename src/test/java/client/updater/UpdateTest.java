/*
 * Checks the updater against a local web server that serves a seeded 3000-byte random file as the
 * installer. An Update given the same version string as the server, "2", logs that the version is
 * correct and downloads nothing. One given "1" downloads the file as rArcSInstall.exe, then throws
 * when launching it. Log messages are gathered through a handler added to a named logger.
 */
package client.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import standin.WebServer;

public class UpdateTest {

	@Test
	public void downloadsAndLaunchesTheInstallerOnlyForAnOldVersion() throws Exception {
		byte[] installer = new byte[3000];
		// Seed 1 makes the installer bytes the same on every run.
		new Random(1).nextBytes(installer);
		Files.write(new File("installer.bin").toPath(), installer);
		File downloaded = new File("rArcSInstall.exe");
		// Deleting any earlier download makes the exists checks reflect only this run.
		downloaded.delete();
		List<String> messages = new ArrayList<>();
		Logger logger = Logger.getLogger("update-test");
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});

		WebServer web = new WebServer(new File(System.getProperty("rarc.basedir"), "src/main/resources/server.properties").getPath(),
				"2", "installer.bin");
		web.start();
		try {
			new Update("2", logger).run();
			assertTrue(messages.contains("This computer has correct version of rArc"));
			assertFalse(downloaded.exists());

			// the installer needs Windows: launching it fails here, after the download
			IOException launch = assertThrows(IOException.class, () -> new Update("1", logger).run());
			assertTrue(launch.getMessage(), launch.getMessage().contains("rArcSInstall.exe"));
			assertTrue(messages.contains("Launch rArcSInstaller"));
			// The downloaded file must equal the served one byte for byte.
			assertArrayEquals(installer, Files.readAllBytes(downloaded.toPath()));
		} finally {
			web.stop();
		}
		// Once the server has stopped, an old-version run throws IOException as well.
		assertThrows(IOException.class, () -> new Update("1", logger).run());
	}
}
