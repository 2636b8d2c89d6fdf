package client.updater;

import constans.TimeConstans;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpException;

import utils.LogUtils;

/**
 * Checks and download a new version of rArc if necessary
 * 
 */
public class Updater 
{
	private static final int factor = 2;
	private static final int maxTries = 5;
	private static int numberTries;
	private static long sleepTime;
	private static boolean success;
	
	public static void main( String[] args )
    {
		/* Start the logger */
		Logger logger = null;
		try {
			logger = LogUtils.getLogger("rArcUpdate", "rArcUpdate.log");
			logger.log(Level.INFO, "Create log file");
		} catch (IOException e) {
			return;
		}
		
		while(true)
		{
			/* Update */
			try
			{
				String currentVersion = args[0];
				logger.log(Level.INFO, "Current version("+currentVersion+")");
				new Update(currentVersion, logger).run();
				
				success = true;
			}
			catch(HttpException e)
			{
				logger.log(Level.WARNING, e.getMessage());
				success = false;
			}
			catch(IOException e)
			{
				logger.log(Level.WARNING, e.getMessage());
				success = false;
			}
			
			setTimeSleep();
			
			try {
				logger.log(Level.INFO, "Sleep " + (sleepTime/TimeConstans.MINUTE) + " Minutes");
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				logger.log(Level.SEVERE, e.getMessage());
				return;
			}
		}
    }
	
	/**
	 * Sets the sleep time.
	 * In the case of some failure in the update process we do 
	 * some retries (with incremental time) and if the failures 
	 * persist the sleep time returns to 24 hours.
	 */
	private static void setTimeSleep()
	{
		if(success)
		{
			sleepTime = TimeConstans.DAY;
			numberTries = 0;
		}
		else
		{
			if(numberTries < maxTries)
			{
				numberTries++;
				sleepTime = TimeConstans.MINUTE*(numberTries*factor);
			}
			else
			{
				sleepTime = TimeConstans.DAY;
				numberTries = 0;
			}
		}
	}
}
