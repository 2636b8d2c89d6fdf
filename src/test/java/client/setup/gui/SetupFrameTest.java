/*
 * Drives the setup window through its registration and configuration steps against a local web
 * server that each test starts fresh, after the database and working folder are emptied. start
 * builds and shows the frame on the Swing event thread once the server runs, and stop tears both
 * down. next fills the form and presses Next on the event thread. The registry's answer is shown
 * some time after the click returns, so awaitStatus polls the status label for the bundle's
 * message.
 */
package client.setup.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import client.Configuration;
import client.Identifier;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import communication.BandwidthConnection;

import database.DatabaseOperationsIdentifiers;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import security.SealedObjAES;
import security.SignatureSHA1;
import server.Authenticator;
import standin.WebServer;
import support.Fixture;
import utils.ObjectUtils;

/**
 * Setup's window against the registry stand-in; run under a display (xvfb-run).
 */
public class SetupFrameTest {
	/**
	 * The bundle is pinned to en_US so that the texts awaitStatus compares do not depend on the
	 * machine's default locale.
	 */
	private final ResourceBundle rb = ResourceBundle.getBundle("client.setup.language.Language", new Locale("en", "US"));
	/**
	 * The path is resolved against the rarc.basedir system property, so it works whatever the
	 * working directory is.
	 */
	private final String configuration = new File(System.getProperty("rarc.basedir"), "src/main/resources/server.properties").getPath();
	private WebServer web;
	private SetupFrame frame;

	@Before
	public void start() throws Exception {
		Fixture.clean();
		web = new WebServer(configuration, "2", "none");
		web.start();
		// invokeAndWait builds the frame on the event thread and returns only once frame is
		// assigned and visible.
		SwingUtilities.invokeAndWait(() -> {
			frame = new SetupFrame(rb, Logger.getLogger("test"));
			frame.setVisible(true);
		});
	}

	@After
	public void stop() throws Exception {
		web.stop();
		// The server stops first; the frame is then disposed on the event thread like every other
		// Swing call here.
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	private void next(String email, boolean newUser) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame.emailField.setText(email);
			frame.passwordField.setText("secret");
			frame.nameField.setText("Ana");
			frame.zipCodeField.setText("1000-001");
			frame.locationField.setText("Lisboa");
			frame.newUserCheckBox.setSelected(newUser);
			// Blanking the status first means a later awaitStatus cannot match a message left by
			// the previous attempt, as when ServerError is expected twice in a row.
			frame.statusLabel.setText(" ");
			frame.nextButton.doClick();
		});
	}

	private void awaitStatus(String key) throws Exception {
		// Fixture.await tries up to 300 times, 100 ms apart, which is about 30 seconds before the
		// test fails with "timed out".
		Fixture.await(() -> frame.statusLabel.getText().equals(rb.getString(key)));
	}

	@Test
	public void registersANewUserAndSavesTheConfiguration() throws Exception {
		next("new@example.org", true);
		// The configuration panel showing with Next enabled again marks a finished registration.
		Fixture.await(() -> frame.configurationPanel.isVisible() && frame.nextButton.isEnabled());

		Properties c = Fixture.configuration();
		Authenticator authenticator = new Authenticator(new DatabaseOperationsIdentifiers(Fixture.database().getConnection()),
				new SealedObjAES(c.getProperty("PassCipher").getBytes("UTF-8")),
				new SignatureSHA1(c.getProperty("PassSignature").getBytes("UTF-8")));
		// The frame saved an identifier file, and logging in with it succeeds only if the keys it
		// was sealed and signed with match the configuration's PassCipher and PassSignature.
		assertNotNull(authenticator.loginClient((Identifier) ObjectUtils.load("identifier")));

		SwingUtilities.invokeAndWait(() -> {
			frame.offerSpaceSpinner.setValue(250);
			frame.bandwidthComboBox.setSelectedItem(BandwidthConnection.MB_4);
			frame.nextButton.doClick();
		});
		// The final Next disposes the window, which makes it no longer displayable.
		assertFalse(frame.isDisplayable());
		Configuration saved = new Configuration();
		saved.load("configuration");
		// The spinner counts mebibytes: 250 << 20 is 262,144,000 bytes saved.
		assertEquals(250L << 20, saved.getOfferSpace());
		assertEquals(BandwidthConnection.MB_4, saved.getBandwidth());
	}

	@Test
	public void showsTheRegistrysRefusals() throws Exception {
		// An identifier already holding this email makes the new-user registration below fail.
		Fixture.sql("INSERT INTO identifiers (id, email) VALUES (1, 'used@example.org')");
		next("used@example.org", true);
		awaitStatus("IdentifierRetriverEmail");
		// After a refusal only Back lets the user go on.
		assertTrue(frame.backButton.isEnabled());
		assertFalse(frame.nextButton.isEnabled());

		SwingUtilities.invokeAndWait(() -> frame.backButton.doClick());
		assertTrue(frame.setupPanel.isVisible() && frame.nextButton.isEnabled());
		// Logging in as an existing user with an email the database lacks gives the login refusal.
		next("unknown@example.org", false);
		awaitStatus("IdentifierRetriverLogin");

		// The web server restarts with a wrong database password, so the registry cannot serve the
		// request and answers with a server error.
		web.stop();
		Properties broken = Fixture.configuration();
		broken.setProperty("DatabasePass", "wrong");
		try (FileWriter writer = new FileWriter("broken.properties")) {
			broken.store(writer, null);
		}
		web = new WebServer("broken.properties", "2", "none");
		web.start();
		SwingUtilities.invokeAndWait(() -> frame.backButton.doClick());
		next("new@example.org", true);
		awaitStatus("IdentifierRetriverServerError");
		// After a server error Next stays enabled, so the user can retry without going back.
		assertTrue(frame.nextButton.isEnabled());

		// a registry answer without a status, as from a proxy
		web.stop();
		// The proxy uses the default SSL context and answers every path with 404 and no body,
		// since a length of -1 sends none.
		HttpsServer proxy = HttpsServer.create(new InetSocketAddress(8443), 0);
		proxy.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		proxy.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		proxy.start();
		next("new@example.org", true);
		awaitStatus("IdentifierRetriverServerError");
		proxy.stop(0);

		// With nothing listening, the frame shows IdentifierRetriverServer, a different key from
		// the server error above.
		next("new@example.org", true);
		awaitStatus("IdentifierRetriverServer");
		// None of the failed attempts left an identifier file behind.
		assertFalse(new File("identifier").exists());
	}
}
