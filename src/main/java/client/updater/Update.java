/*
 * Asks the update server whether the given version is current. A 410 Gone reply means the version
 * is out of date, so it downloads the installer into the working directory and launches it. Every
 * other reply is logged as up to date. HTTP and I/O failures are released and rethrown as new
 * exceptions with the same message for the caller to handle.
 */
package client.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Class to start the update process
 *
 */
class Update 
{
	private String currentVersion;
	private Logger logger;

	public Update(String currentVersion, Logger logger)
	{
		this.currentVersion = currentVersion;
		this.logger = logger;
	}
	
	public void run() throws HttpException, IOException
	{	
		/* Set the connection parameters */
		HttpClient client = new HttpClient();
		// Sets a 3000 ms limit on opening the connection, through the connection manager's
		// parameters.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(3000);
		GetMethod get = new GetMethod("http://server.example:8080/rarc/update/?v="+currentVersion);
		logger.log(Level.INFO, "Get: http://server.example:8080/rarc/update/?v="+currentVersion);
		
		/* Get the new version (if it's necessary)*/
		try 
		{
			int resultCode = client.executeMethod(get);

			// Only 410 starts a download; 200 and every other code, errors included, go to the
			// "correct version" branch.
			if (resultCode == HttpStatus.SC_GONE)
			{
				logger.log(Level.INFO, "This computer has old version of rArc...Get new version: http://server.example:8080/rarc/download/rArcSInstall.exe");
				// Frees the first request's connection before the variable is reused for the
				// download.
				get.releaseConnection();
				get = new GetMethod("http://server.example:8080/rarc/download/rArcSInstall.exe");
				resultCode = client.executeMethod(get);
				
				// If the download reply is not 200, nothing is saved or launched and run returns
				// normally.
				if (resultCode == HttpStatus.SC_OK)
				{
					saveFile(get.getResponseBodyAsStream());
					get.releaseConnection();
					
					logger.log(Level.INFO, "Launch rArcSInstaller");
					// Runtime.exec returns at once with a Process, so run does not wait for the
					// installer to finish.
					Runtime.getRuntime().exec("rArcSInstall.exe");
				}
			}
			else
			{
				logger.log(Level.INFO, "This computer has correct version of rArc");
			}
		} 
		catch (HttpException e) 
		{
			if(get != null)
			{
				get.releaseConnection();
			}
			throw new HttpException(e.getMessage());
		}
		catch (IOException e)
		{
			if(get != null)
			{
				get.releaseConnection();
			}
			throw new IOException(e.getMessage());
		}
		finally
		{
			// Runs on every path, including after the catch blocks have already released the
			// method.
			get.releaseConnection();
		}
	}
	
	/**
	 * Copies the stream into rArcSInstall.exe in 1 KB chunks, replacing any existing file, until
	 * read returns -1.
	 */
	private void saveFile(InputStream inStream) throws IOException
	{
		FileOutputStream fos = null;
		
		try
		{
			fos = new FileOutputStream(new File("rArcSInstall.exe"));
			byte buffer[] = new byte[1024];
			int numBytes = 0;
			
			while( (numBytes = inStream.read(buffer)) != -1)
			{
				fos.write(buffer, 0, numBytes);
			}
			
			// The close is inside the try, so a failure to close also reaches the catch block.
			fos.close();
		}
		catch(IOException e)
		{
			if(fos != null)
			{
				try {
					fos.close();
				} catch (IOException e1) {
					/* Nothing to do */
				}
			}
			// Passes the original exception as the cause.
			throw new IOException(e);
		}
	}
}
