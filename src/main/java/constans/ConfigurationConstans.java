/*
 * Fixed settings: server host and port, default bandwidth, local file names, and download and
 * update URLs built from RARC_HOSTNAME on port 8080.
 */
package constans;

import communication.BandwidthConnection;

public interface ConfigurationConstans 
{
	public static final String RARC_HOSTNAME = "rarc.example";	
	public static final int RARC_PORT = 7000;
	
	public static final BandwidthConnection BANDWIDTH_DEFAULT = BandwidthConnection.KB_56;	
	public static final int OFFER_SPACE_MIN = 100;	
	
	public static final String LOCAL_DIRECTORY = "."; 
	public static final String IDENTIFIER_FILENAME = "identifier";
	public static final String REGISTER_FILENAME = "register";
	
	public static final String CONFIGURATION_FILENAME = "configuration";
	
	public static final String RARC_SINSTALLER_FILENAME = "rArcSInstall.exe";	
	public static final String RARC_SINSTALLER_URL = "http://"+RARC_HOSTNAME+":8080/rarc/download/";	
	/**
	 * Ends with a query parameter, so callers append its value to the string.
	 */
	public static final String RARC_UPDATE_URL = "http://"+RARC_HOSTNAME+":8080/rarc/update/?v=";
}
