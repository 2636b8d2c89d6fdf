/*
 * Computes HMAC-SHA1 codes, 20 bytes each, over a whole file, a byte range of a file, or an
 * object's serialized form, all with one 20-byte key. Every call starts with mac.init, which
 * resets the shared Mac, and ends with doFinal, so calls must not overlap across threads.
 */
package security;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureSHA1 extends Signature {

	public static final int keySize = 20; 
	
	private SecretKeySpec keySpec;
	private Mac mac;
	
	public SignatureSHA1(byte[] keyBytes) throws InvalidKeyException, GeneralSecurityException
	{		
		if (keyBytes.length != keySize) { throw new InvalidKeyException("Invalid key length:"+keyBytes.length+" bytes"); }				   
		
		keySpec = new SecretKeySpec(keyBytes, "SHA-1");
		mac = Mac.getInstance("HmacSHA1");
	}
	
	@Override
	protected byte[] signatureFile(File file) throws IOException {
		FileInputStream stream = null;		
		
		try
		{
			mac.init(keySpec);			
			stream = new FileInputStream(file);			
		    int numRead = 0;
		    byte[] buffer = new byte[512*1024];
		    while ((numRead = stream.read(buffer)) >=0)
		    {
		    	mac.update(buffer, 0, numRead);
		    }
		    stream.close();
		}
		catch (IOException ex)
		{
			try { if(stream != null) { stream.close(); } } catch (IOException e) { }
			throw new IOException(ex);
		} 		
		catch (InvalidKeyException ex)
		{
			// key length is checked in the constructor
		}
		
		return mac.doFinal();
	}

	@Override
	protected byte[] signatureFile(File file, long init, long offset) throws IOException {

		RandomAccessFile accessFile = null;
		
		try
		{
			mac.init(keySpec);
			accessFile = new RandomAccessFile(file, "r");
			accessFile.seek(init);
			
		    int numRead = 0;
			byte[] buffer = new byte[1024*1024];
			
			// offset acts as an exclusive end position: bytes init to offset-1 are signed, and
			// init >= offset signs no bytes.
			while(init < offset)
			{ 
				// Reads at most a full buffer or the remaining count, which then fits in an int.
				// With init 100 and offset 2100000, two full 1048576-byte reads bring init to
				// 2097252, and a last read takes 2748 bytes.
				if(offset-init > 1024*1024)
					numRead = accessFile.read(buffer);
				else
					numRead = accessFile.read(buffer,0,(int)(offset-init));
				if (numRead < 0)
					break; // end of file: the signature covers what is there
				
		    	mac.update(buffer, 0, numRead);
		        // read may return fewer bytes than asked, so init advances by the count actually
		        // read.
		        init += numRead;
			}
		    accessFile.close();
		}
		catch (IOException ex)
		{
			try { if(accessFile != null) { accessFile.close(); } } catch (IOException e) { }
			throw new IOException(ex);
		}
		catch (InvalidKeyException ex)
		{
			// key length is checked in the constructor
		}
		
		return mac.doFinal();
	}
	
	@Override
	protected byte[] signatureObject(Object obj) throws IOException {
		
		try {			
			mac.init(keySpec);			
		} catch (InvalidKeyException ex) {
			// key length is checked in the constructor
		}
		
		ByteArrayOutputStream bos = null;
		ObjectOutput out = null;
		
		try {
			bos = new ByteArrayOutputStream();
			// Signs the bytes Java serialization produces; an object that cannot be serialized
			// fails with an IOException.
			out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			out.flush();
			// The flush above moved buffered block data into bos, so the array holds the whole
			// serialized form.
			mac.update(bos.toByteArray());
			out.close();
			out = null;
			bos.close();
			bos = null;
		} catch (IOException ex) {
			try { if (out != null) { out.close(); out = null; } } catch (IOException e) { }
			try { if (bos != null) { bos.close(); bos = null; } } catch (IOException e) { }
			throw new IOException(ex);
		}
		
		return mac.doFinal();
	}

}
