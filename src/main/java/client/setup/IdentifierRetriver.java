/*
 * Runs as a SwingWorker job that sends the user's registration or login details to the registry
 * server over HTTPS. On success it turns the reply body into an Identifier, stores it in the
 * identifier file, and switches from the setup panel to the configuration panel. While it runs,
 * the progress bar moves through 1 (sending), 2 (receiving) and 3 (storing). Every outcome ends in
 * refreshInterface, which fills the bar and sets the buttons and status text. The worker's Boolean
 * result is true only when the identifier was stored.
 */
package client.setup;

import client.Identifier;

import constans.ConfigurationConstans;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

import utils.ObjectUtils;

public class IdentifierRetriver extends SwingWorker<Boolean, Void>
{
	/**
	 * Uses port 8443, the same port as the protocol registered in getIdentifier.
	 */
	private final String URL_REGISTRY = "https://server.example:8443/rarc/registry";
	
	private String email;
	private String name;
	private Logger logger;
	private boolean newUser;
	private String zipcode;
	private String location;
	private JButton nextButton;
	private JButton backButton;
	private JButton cancelButton;
	private String password;
	private JProgressBar progressBar;
	private ResourceBundle rb;
	private JLabel statuslabel;
	private JLabel sLabel;
	private JPanel configurationPanel;
	private JPanel setupPanel;
	
	/**
	 * Only keeps references to the caller's data and widgets; no request is made until the worker
	 * runs doInBackground.
	 */
	public IdentifierRetriver(String email, String password, String name, boolean newUser, String zipcode, 
			String location, JPanel setupPanel, JPanel configurationPanel, JLabel sLabel, JProgressBar progressBar, 
			JLabel statuslabel, JButton backButton, JButton nextButton, JButton cancelButton, ResourceBundle rb, Logger logger)
	{
		 super();

		 this.email = email;
		 this.password = password;
		 this.name = name;
		 this.newUser = newUser;
		 this.zipcode = zipcode;
		 this.location = location;
		 this.setupPanel = setupPanel;
		 this.configurationPanel = configurationPanel;
		 this.progressBar= progressBar;
		 this.statuslabel = statuslabel;
		 this.sLabel = sLabel;
		 this.nextButton = nextButton;
		 this.backButton = backButton;
		 this.cancelButton = cancelButton;
		 this.rb = rb;
		 this.logger = logger;
	 }
	 
	@Override
	protected Boolean doInBackground() throws Exception 
	{	
		return getIdentifier();
	}
	
	private boolean getIdentifier()
	{
		//HttpClient
		sLabel.setText(rb.getString("SetupMainSetupLabel1"));
		// Protocol.registerProtocol is static, so this https handler and its default port of 8443
		// apply to every commons-httpclient request in the JVM that resolves "https" after this
		// call.
		Protocol easyhttps = new Protocol("https", new SSLProtocolSocketFactory(), 8443);
		Protocol.registerProtocol("https", easyhttps);
		HttpClient httpclient = new HttpClient();
		httpclient.getParams().setParameter("http.useragent", "rarc-setup");
		// Limits only the time spent opening the connection, in milliseconds.
		httpclient.getParams().setParameter("http.connection.timeout", 5000);
		PostMethod method = new PostMethod(URL_REGISTRY);
		
		// The server decides between registration and login from this flag, and the rejection
		// message shown later is chosen by the same flag.
		method.addParameter("new-user", String.valueOf(newUser));
		method.addParameter("email", email);
		method.addParameter("password", password);
		method.addParameter("name", name);
		method.addParameter("zipcode", zipcode);
		method.addParameter("location", location);

		progressBar.setValue(1);
		statuslabel.setText(rb.getString("IdentifierRetriverSending"));
		int returnCode = 501;
		
		try 
		{
			returnCode = httpclient.executeMethod(method);
		}
		catch(IOException e)
		{
			refreshInterface(false, false, true, rb.getString("IdentifierRetriverServer"));
			closeConnection(method);
			logger.log(Level.SEVERE, e.getMessage());
			return false;
		}
		
		// An HTTP 501 reply is treated as a server error; for any other HTTP code the result
		// depends on the custom "status-code" header, not the status line.
		if(returnCode != HttpStatus.SC_NOT_IMPLEMENTED)
		{
			Header header = method.getResponseHeader("status-code");
			// an answer without a status, e.g. a proxy's error page, is a server error
			int statusCode = header != null ? Integer.parseInt(header.getValue()) : HttpStatus.SC_INTERNAL_SERVER_ERROR;
			
			// Header "200" leads to the success path; "500" reports a server error; any other
			// value, such as "401", is taken as rejected credentials.
			if(statusCode == HttpStatus.SC_OK)
			{
				progressBar.setValue(2);
				statuslabel.setText(rb.getString("IdentifierRetriverReceiving"));
				byte[] bytesIdentifier = null;
				Identifier identifier = null;

				try 
				{
					bytesIdentifier = method.getResponseBody();
					identifier = (Identifier) ObjectUtils.toObject(bytesIdentifier);
				} 
				catch (IOException e)
				{
					refreshInterface(false, false, true, e.getMessage());
					closeConnection(method);
					logger.log(Level.SEVERE, e.getMessage());
					return false;
				} 
				catch (ClassNotFoundException e) 
				{
					refreshInterface(false, false, true, e.getMessage());
					closeConnection(method);
					logger.log(Level.SEVERE, e.getMessage());
					return false;
				}
				progressBar.setValue(3);
				statuslabel.setText(rb.getString("IdentifierRetriverStoring"));
				try
				{
					// Setup looks for this file on its next start and exits straight away if the
					// file loads.
					ObjectUtils.store(identifier,ConfigurationConstans.IDENTIFIER_FILENAME);
					
				}
				catch(IOException e)
				{
					refreshInterface(false, false, true, rb.getString("IdentifierRetriverStoringProblems"));
					closeConnection(method);
					logger.log(Level.SEVERE, e.getMessage());
					return false;
				}
				
				closeConnection(method);
				// After success only Next stays enabled and the status text is cleared.
				refreshInterface(false, true, false, "");
				setupPanel.setVisible(false);
				configurationPanel.setVisible(true);

				return true;
			}
			else if(statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR)
			{
				// Unlike the other failures, this one leaves Next enabled and Back and Cancel
				// disabled.
				refreshInterface(false, true, false, rb.getString("IdentifierRetriverServerError"));
				closeConnection(method);
				return false;
			}
			else
			{
				if(newUser)
				{
					// Back is enabled so the user can return and correct the email or login
					// details.
					refreshInterface(true, false, true, rb.getString("IdentifierRetriverEmail"));
				}
				else
				{
					refreshInterface(true, false, true, rb.getString("IdentifierRetriverLogin"));
				}
				
				closeConnection(method);
				return false;
			}
		}
		else
		{
			refreshInterface(false, false, true, rb.getString("IdentifierRetriverServerError"));
			closeConnection(method);
			return false;
		}
	}
	
	/**
	 * Releasing the method hands its connection back to the HttpClient's connection manager; a
	 * null method is ignored.
	 */
	private void closeConnection(PostMethod method)
	{
		if(method != null)
		{
			method.releaseConnection();
		}
	}
	
	/**
	 * Always clears sLabel and sets the progress bar to its maximum, whether the result is success
	 * or failure, before applying the button states and the status text.
	 */
	private void refreshInterface(boolean backEnable, boolean nextEnable, boolean cancelEnable, String status)
	{
		sLabel.setText("");

		progressBar.setValue(progressBar.getMaximum());
		backButton.setEnabled(backEnable);
		nextButton.setEnabled(nextEnable);
		cancelButton.setEnabled(cancelEnable);
		statuslabel.setText(status);
	}
}
