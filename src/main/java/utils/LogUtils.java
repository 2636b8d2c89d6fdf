/*
 * Builds a named java.util.logging logger that records all levels to a file in plain text, closing
 * the file handler and rethrowing a wrapped exception if setup fails.
 */
package utils;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class LogUtils {

	public final static Logger getLogger(String logname, String filename) throws IOException{
		// Logger.getLogger returns the existing logger for a name, so each call adds another file
		// handler to it.
		Logger logger = Logger.getLogger(logname);  
		FileHandler fh = null;  

		try {  
			fh = new FileHandler(filename);  
			// create a formatter and set the formatter to the handler.
			SimpleFormatter formatter = new SimpleFormatter();  
			fh.setFormatter(formatter);  

		} catch (IOException e) {
			if (fh != null) fh.close();
			throw new IOException(e);
		}catch (SecurityException e) {
			if (fh != null) fh.close();
			throw new SecurityException(e);
		}  

		// add the handler to the logger 
		logger.addHandler(fh);
		logger.setLevel(Level.ALL);

		return logger ;

	} 



}
