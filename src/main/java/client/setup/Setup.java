/*
 * Entry point of the client setup. It reads an optional locale argument, then on the Swing event
 * thread loads the language bundle, opens the log, and checks for free disk space. If a stored
 * identifier already loads, setup is complete and the program exits with status 0. Otherwise it
 * deletes any leftover identifier file and shows SetupFrame. Every fatal check goes through
 * reportAndExit, which ends the process with status 1.
 */
package client.setup;

import client.Identifier;
import client.setup.gui.SetupFrame;

import constans.ConfigurationConstans;
import constans.SizeConstans;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import utils.LogUtils;
import utils.MachineUtils;
import utils.ObjectUtils;

/**
 * Setup of the rArc client
 *
 */
public class Setup 
{
	/**
	 * The first program argument, kept in a static field so the Runnable can read it; it is an
	 * empty string when no argument is given.
	 */
	private static String arguments;
	
    public static void main( String[] args )
    {
    	arguments = args.length > 0 ? args[0] : "";
    	
    	EventQueue.invokeLater(new Runnable() 
    	{
    		public void run() 
    		{
    			/* Get argument locale */
    			Locale locale = getLocale(arguments);
    			ResourceBundle resourceBundle = ResourceBundle.getBundle("client.setup.language.Language", locale);  
    			
    			/* Set the logger */
    			Logger logger = null;
				try {
					logger = LogUtils.getLogger("rArcSetup", "rArcSetup.log");
				} catch (IOException e) {
					// reportAndExit never returns, so the later logger calls do not run with a
					// null logger.
					reportAndExit(resourceBundle.getString("MessageTitleSetup"), 
							resourceBundle.getString("MessageProblemsWriteDirectory"));
				}
    			
    			/* Check if directory has 100 MB of free space */
    			long freeSpace = MachineUtils.getFreeSpace(".")/SizeConstans.MByte;
    			// The division truncates, so a quotient of 99 triggers the exit even when just
    			// under 100 MB is free.
    			if(freeSpace < 100)
    			{
    				reportAndExit(resourceBundle.getString("MessageTitleSetup"), 
    						resourceBundle.getString("MessageProblemsFreeSpace"));
    			}
    			
    			/* Exit if a valid identifier exists, otherwise delete it */
    			try
    			{
    				// The loaded value is not used; a load that succeeds only proves setup has
    				// already been done.
    				Identifier identifier = (Identifier) ObjectUtils.load(ConfigurationConstans.IDENTIFIER_FILENAME);
    				JOptionPane.showMessageDialog(null, resourceBundle.getString("MessageSetup"), 
    						resourceBundle.getString("MessageTitleSetup"), JOptionPane.INFORMATION_MESSAGE);
    				System.exit(0);
    			}
    			catch(IOException ioe)
    			{
    				logger.log(Level.WARNING, "Problems("+ioe.getMessage()+")");
    			}
    			catch(ClassNotFoundException cnfe)
    			{
    				logger.log(Level.WARNING, "Problems("+cnfe.getMessage()+")");
    			}
    			// Reached only when loading threw, so this removes an unreadable file, if there is
    			// one, before the new retrieval writes a fresh identifier.
    			MachineUtils.deleteFile(".", ConfigurationConstans.IDENTIFIER_FILENAME);
    			
    			/* Show gui */
    			SetupFrame frame = new SetupFrame(resourceBundle, logger);
                frame.setVisible(true);
    		}
    		
    	});

    }
    
    private static void reportAndExit(String title, String error)
	{
		JOptionPane.showMessageDialog(null, error, title, JOptionPane.ERROR_MESSAGE);
		System.exit(1);
	}
    
    /**
     * Takes the first four characters as a language code and a country code: "esES" gives es_ES,
     * while a string shorter than four characters, such as "" or "en", gives the default locale.
     */
    private static Locale getLocale(String info)
    {
    	if (info.length() < 4)
    		return Locale.getDefault();
    	String language = info.substring(0,2);
    	String country = info.substring(2,4);
    	return new Locale(language, country);
    }
}
