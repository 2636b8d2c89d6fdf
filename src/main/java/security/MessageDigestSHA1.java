/*
 * Computes SHA-1 digests, 20 bytes long, of a file's contents or of a string's UTF-8 bytes,
 * reusing one MessageDigest that each call resets first.
 */
package security;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class MessageDigestSHA1
{	
	private MessageDigest md;
	
	public MessageDigestSHA1() throws GeneralSecurityException
	{			
	    md = MessageDigest.getInstance("SHA-1"); 
	}
	
	public byte[] digest(File file) throws IOException 
	{	 
		BufferedInputStream stream = null;
		
		try
		{
			stream = new BufferedInputStream(new FileInputStream(file));	        
	       	int num = 0;
			byte[] buffer = new byte[1024];         	        
	        // Reset discards any partial state left by an earlier call that failed mid-read.
	        md.reset();
			 while ((num = stream.read(buffer)) >= 0) {
				  md.update(buffer, 0, num);
		    }
			stream.close();
			stream = null;
			return md.digest();
		}
		catch (IOException ex)
		{			
			try { if (stream != null) { stream.close(); stream = null; } } catch (IOException e) { }
			throw new IOException(ex);
		}
	}
	
	public byte[] digest(String str) throws UnsupportedEncodingException 
	{		
		md.reset();		
		// The string is hashed as UTF-8, so equal text gives the same digest whatever the platform
		// default charset.
		return md.digest(str.getBytes("UTF-8"));		
	}	
}
