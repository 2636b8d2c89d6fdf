/*
 * Encrypts and decrypts whole files with AES under one 16-byte key, streaming through a
 * javax.crypto Cipher that both directions share. Each call re-initializes the cipher for its
 * mode, so one instance must not run two calls at once.
 */
package security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class CipherFileAES extends CipherFile 
{
	public static final int keySize = 16;
		
	private Cipher cipher;
	private SecretKeySpec skeySpec;		
	
	public CipherFileAES(byte[] keyBytes) throws InvalidKeyException, GeneralSecurityException
	{		
		if (keyBytes.length != keySize) { throw new InvalidKeyException("Invalid key length:"+keyBytes.length+" bytes"); }				   
		// Plain "AES" takes the provider's default mode and padding, so files must be decoded with
		// the same provider defaults.
		cipher = Cipher.getInstance("AES");        
        skeySpec = new SecretKeySpec(keyBytes, "AES");
	}
	
	@Override
	protected void encode(File inFile, File outFile) throws IOException 
	{
		InputStream inStream = null;
		OutputStream outStream = null;
		
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			inStream = new FileInputStream(inFile); 
	        // The output file is created or truncated; the cipher stream encrypts bytes as they
	        // are written.
	        outStream = new CipherOutputStream(new FileOutputStream(outFile), cipher);   
	        int numRead = 0;
	        byte[] buffer = new byte[1024];
	        while ((numRead = inStream.read(buffer)) >=0) {
	          outStream.write(buffer, 0, numRead);
	        }	        
	        outStream.flush();
	        inStream.close();
	        inStream = null;
	        // Closing the cipher stream runs the final cipher step and writes the padded last
	        // block; flush alone leaves it unwritten, so the file is complete only after this
	        // close.
	        outStream.close();
	        outStream = null;
		}
		catch (IOException ex)
		{				
			try { if (inStream != null) { inStream.close(); inStream = null; } } catch (IOException e) { }
			try { if (outStream != null) { outStream.close(); outStream = null; } } catch (IOException e) { }
			// The streams are closed quietly before the original error is rethrown as the cause of
			// a new IOException.
			throw new IOException(ex);
		}
		catch (InvalidKeyException ex)
		{
			// key length is checked in the constructor
		}	
	}
	
	@Override
	protected void decode(File inFile, File outFile) throws IOException 
	{
		InputStream inStream = null;
		OutputStream outStream = null;
		
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			// Decryption happens as bytes are read, so the loop below writes plaintext to the
			// output file.
			inStream = new CipherInputStream(new FileInputStream(inFile), cipher); 
	        outStream = new FileOutputStream(outFile);   
	        int numRead = 0;
	        byte[] buffer = new byte[512*1024];
	        while ((numRead = inStream.read(buffer)) >=0) {
	          outStream.write(buffer, 0, numRead);
	        }	        
	        outStream.flush();
	        inStream.close();
	        inStream = null;
	        outStream.close();
	        outStream = null;
		}
		catch (IOException ex)
		{				
			try { if (inStream != null) {inStream.close(); inStream = null; } } catch (IOException e) { }
			try { if (outStream != null) { outStream.close(); outStream = null; } } catch (IOException e) { }
			throw new IOException(ex);
		}
		catch (InvalidKeyException ex)
		{
			// key length is checked in the constructor
		}	
	}   
}
