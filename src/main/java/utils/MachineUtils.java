package utils;

import communication.ClientSecureConnectionControlled;
import communication.Connection;
import communication.ConnectionException;

import java.awt.Desktop;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

import security.MessageDigestSHA1;

public final class MachineUtils {
/**
 * Create a empty file with the specifiecd size.
 * @param directory Directory.
 * @param filename File name.
 * @param length Total length of the file.
 * @throws IOException Error creating the file.
 */
	public static void createEmptyFile( String directory, String filename, long length )  throws IOException {
		 RandomAccessFile accessFile = null;
		 File file =null;
		try {
			file = new File(directory, filename);
			// An existing file is recreated empty before resizing, so none of its old bytes
			// survive.
			if (file.exists()) {
				file.delete();
				file.createNewFile();
			}
			accessFile = new RandomAccessFile(file, "rw");
			// setLength extends or truncates the file to exactly length bytes; the contents of any
			// extended part are not defined.
			accessFile.setLength(length);
			accessFile.close();
		} catch (IOException e) {
			try{
				// A close error here is dropped so that the original cause is the one rethrown,
				// wrapped in a new IOException.
				if(accessFile!=null)
					accessFile.close();
			}catch (IOException f) {}// try...
				throw new IOException(e);
		}// try ...  catch

	}//createEmptyFile ...

	/**
	 * Check if the file existe in the directory.
	 * @param directory Directory.
	 * @param filename File name.
	 * @return True if file existe in the directory, False if not.
	 */
public static boolean existsFile(String directory, String filename) {
	
	File file = new File(directory,filename);
	return file.exists();
	
}//existeFile ...

/**
 * Get the size of a file.
 * @param directory Directory.
 * @param filename File name.
 * @return Size of the file.
 */
public static long getFileLength(String directory, String filename) {
	
	File file = new File(directory,filename);
	// length() returns 0 for a missing file, so a missing file reads as an empty one.
	return file.length();
	
}//length ...

/**
 * Get the hash code of a file.
 * @param directory Directory.
 * @param filename File name.
 * @throws GeneralSecurityException
 * @throws IOException 
 * @return Hash code of the file.
 */
public static byte[] getHashFile(String directory, String filename)
		throws GeneralSecurityException, IOException {
	File file = new File(directory,filename);
	MessageDigestSHA1 md = new MessageDigestSHA1();
	return md.digest(file);
}//getHashFile ...

/**
 * Get the name of the files in a directory whose names end with the extension.
 * @param directory Directory.
 * @param extension Extension of the files.
 * @return Array with the name of files.
 */
public static String[] getFilesNames(String directory,final String extension){
	File file = new File(directory);
	
	// list returns null when directory is not a readable directory; the names it returns are bare,
	// without the directory part.
	return file.list(new FilenameFilter(){
	
		public boolean accept(File file, String name) {
			// The match is on the name's ending only and is case-sensitive; an extension given
			// without a dot also matches any name ending in those letters.
			return name.endsWith(extension);
		}
	});
}

/**
 * Get the total space of the disk.
 * @param dir Directory.
 * @return Total space of the disk.
 */
public final static long getTotalSpace(String dir){
	File directory = new File(dir);
	// getTotalSpace returns 0 when the path does not name an existing partition.
	return directory.getTotalSpace();
}

/**
 * Get the free space of the disk.
 * @param dir Directory.
 * @return Free space of the disk.
 */
public final static long getFreeSpace(String dir){
	File directory = new File(dir);
	return directory.getFreeSpace();
}

/**
 * Delete a file.
 * @param dir Directory.
 * @param filename File name.
 * @return True if the file is deleted,False if not is deleteed.
 */
public final static boolean deleteFile(String dir,String filename){
	File file = new File(dir, filename);
	return file.delete();
}

/**
 * Get connection controller.
 * @param hostname Host name to connect.
 * @param port Port to connect.
 * @param bandwidth Bandwidth to control.
 * @throws ConnectionException
 * @return Connection controlled.
 */
public final static Connection getSecureConnectionControlled(String hostname, int port, int bandwidth) throws ConnectionException{
		return new ClientSecureConnectionControlled(hostname, port,bandwidth);

}

/**
 * Get the used space by files in a directory.
 * @param listFiles Array with the name of files.
 * @return Used space.
 */
public static long getUsedSpace(String[] listFiles) {
	long usedSpace=0L;
	if(listFiles!=null){
		// Names resolve against the working directory and missing files count as 0; a null array
		// gives 0.
		for (int i = 0; i < listFiles.length; i++) 
			usedSpace+= (new File(listFiles[i])).length();
	}//if...
	
	return usedSpace;
}//getUsedSpace ...

/**
 * Open the browser to go a web page.
 * @param url Address of the web page.
 * @throws URISyntaxException
 * @throws IOException
 * @return True if the browser can be open, False if not.
 */
public final static boolean openBrowser(String url) throws URISyntaxException,
																					IOException{
	// Returns false without parsing url when no desktop is available; otherwise parse and browse
	// errors propagate to the caller.
	if (Desktop.isDesktopSupported()){
		URI uri = new URI(url);
        Desktop.getDesktop().browse(uri);
        return true; 
    }
	
	return false;
}

/**
 * Open a email application with the address, subject and body.
 * @param address Address email.
 * @param subject Subject of the email.
 * @param message Body of the email.
 * @throws URISyntaxException
 * @throws IOException
 * @return True if the email application can be open, False if not.
 */
public final static boolean openEmail(String address,String subject, String message) throws URISyntaxException,
																				IOException{
	if (Desktop.isDesktopSupported()){
		
		// A null address leaves only the headers, e.g. "?SUBJECT=Hi&BODY=Text"; the three-argument
		// URI constructor quotes illegal characters such as spaces.
		String uriString = (address != null ? address : "")+"?SUBJECT="+subject+"&BODY="+message;
		
		URI uri = new URI("mailto", uriString, null);
        Desktop.getDesktop().mail(uri);
        return true; 
    }
	
	return false;
}

}//class ...
