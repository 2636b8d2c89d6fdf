/*
 * Builds a two-step setup window. The first panel collects email, password, name, zip code,
 * location and a new-user flag, and the second takes the offered space and bandwidth. Both panels
 * share one container and only one is visible at a time, so next() reads setupPanel's visibility
 * to know which step it is on. The first step hands every field, both panels and all controls to
 * an IdentifierRetriver run. The second writes a Configuration file and closes the window, and
 * back() returns to the first step.
 */
package client.setup.gui;

import client.Configuration;
import client.setup.IdentifierRetriver;

import communication.BandwidthConnection;

import constans.ConfigurationConstans;
import constans.SizeConstans;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import utils.ScreenUtils;

/**
 * Setup window: the setup panel asks the registry for an identifier, then the configuration panel
 * saves the offered space and the bandwidth of the client.
 */
public class SetupFrame extends JFrame
{
	private static final long serialVersionUID = 1L;

	private ResourceBundle rb;
	private Logger logger;

	JTextField emailField = new JTextField(20);
	JPasswordField passwordField = new JPasswordField(20);
	JTextField nameField = new JTextField(20);
	/**
	 * Built in the constructor rather than here because its label comes from the resource bundle;
	 * it starts checked.
	 */
	JCheckBox newUserCheckBox;
	JTextField zipCodeField = new JTextField(20);
	JTextField locationField = new JTextField(20);
	JLabel sLabel = new JLabel(" ");
	JPanel setupPanel = new JPanel(new GridLayout(0, 2, 5, 5));

	/**
	 * The value counts megabytes, from OFFER_SPACE_MIN up to Integer.MAX_VALUE in steps of 1;
	 * next() turns it into bytes.
	 */
	JSpinner offerSpaceSpinner = new JSpinner(new SpinnerNumberModel(ConfigurationConstans.OFFER_SPACE_MIN,
			ConfigurationConstans.OFFER_SPACE_MIN, Integer.MAX_VALUE, 1));
	JComboBox<BandwidthConnection> bandwidthComboBox = new JComboBox<>(BandwidthConnection.values());
	JPanel configurationPanel = new JPanel(new GridLayout(0, 2, 5, 5));

	JProgressBar progressBar = new JProgressBar(0, 3);
	JLabel statusLabel = new JLabel(" ");
	JButton backButton;
	JButton nextButton;
	JButton cancelButton;

	public SetupFrame(ResourceBundle rb, Logger logger)
	{
		super(rb.getString("MessageTitleSetup"));
		this.rb = rb;
		this.logger = logger;

		newUserCheckBox = new JCheckBox(rb.getString("SetupFrameNewUser"), true);
		addField(setupPanel, "SetupFrameEmail", emailField);
		addField(setupPanel, "SetupFramePassword", passwordField);
		addField(setupPanel, "SetupFrameName", nameField);
		addField(setupPanel, "SetupFrameZipCode", zipCodeField);
		addField(setupPanel, "SetupFrameLocation", locationField);
		setupPanel.add(newUserCheckBox);
		setupPanel.add(sLabel);

		bandwidthComboBox.setSelectedItem(ConfigurationConstans.BANDWIDTH_DEFAULT);
		addField(configurationPanel, "SetupFrameOfferSpace", offerSpaceSpinner);
		addField(configurationPanel, "SetupFrameBandwidth", bandwidthComboBox);
		// Hidden at start so the window opens on the first step, which next() detects from
		// setupPanel being visible.
		configurationPanel.setVisible(false);

		JPanel panels = new JPanel();
		panels.add(setupPanel);
		panels.add(configurationPanel);

		backButton = new JButton(rb.getString("SetupFrameBack"));
		nextButton = new JButton(rb.getString("SetupFrameNext"));
		cancelButton = new JButton(rb.getString("SetupFrameCancel"));
		backButton.setEnabled(false);
		backButton.addActionListener(e -> back());
		nextButton.addActionListener(e -> next());
		cancelButton.addActionListener(e -> dispose());

		JPanel buttons = new JPanel();
		buttons.add(backButton);
		buttons.add(nextButton);
		buttons.add(cancelButton);

		JPanel south = new JPanel(new GridLayout(0, 1));
		south.add(progressBar);
		south.add(statusLabel);
		south.add(buttons);

		add(panels, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		ScreenUtils.setMiddleScreen(this);
	}

	private void addField(JPanel panel, String key, java.awt.Component field)
	{
		panel.add(new JLabel(rb.getString(key)));
		panel.add(field);
	}

	private void next()
	{
		if (setupPanel.isVisible())
		{
			// All three buttons are disabled while the identifier request runs, so Next cannot
			// start it twice; this frame re-enables them only in back(), so the retriever is given
			// them as well.
			backButton.setEnabled(false);
			nextButton.setEnabled(false);
			cancelButton.setEnabled(false);
			progressBar.setValue(0);
			// The password is read into a String here, and the retriever receives every input as a
			// plain value plus the widgets it may update before being run with execute().
			new IdentifierRetriver(emailField.getText(), new String(passwordField.getPassword()), nameField.getText(),
					newUserCheckBox.isSelected(), zipCodeField.getText(), locationField.getText(), setupPanel,
					configurationPanel, sLabel, progressBar, statusLabel, backButton, nextButton, cancelButton,
					rb, logger).execute();
		}
		else
		{
			Configuration configuration = new Configuration();
			// A spinner value of 100, for example, is stored as 100 * SizeConstans.MByte bytes.
			configuration.setOfferSpace(((Integer) offerSpaceSpinner.getValue()) * SizeConstans.MByte);
			configuration.setBandwidth((BandwidthConnection) bandwidthComboBox.getSelectedItem());
			try
			{
				// dispose() runs only after the save succeeds; on failure the window stays on this
				// step with a message, so Next can be pressed again.
				configuration.save(ConfigurationConstans.CONFIGURATION_FILENAME);
				dispose();
			}
			catch (IOException e)
			{
				logger.log(Level.SEVERE, e.getMessage());
				statusLabel.setText(rb.getString("SetupFrameConfigurationProblems"));
			}
		}
	}

	private void back()
	{
		// Returns to the first step, clearing progress and status and enabling Next and Cancel
		// again.
		configurationPanel.setVisible(false);
		setupPanel.setVisible(true);
		progressBar.setValue(0);
		statusLabel.setText(" ");
		backButton.setEnabled(false);
		nextButton.setEnabled(true);
		cancelButton.setEnabled(true);
	}
}
