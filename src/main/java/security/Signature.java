package security;

import java.io.File;
import java.io.IOException;

public abstract class Signature {
	
	/**
	 * Signature of full file
	 * @param file file to sign
	 * @return signature
	 */
	protected abstract byte[] signatureFile(File file) throws IOException;
	
	/**
	 * Signature of partial file
	 * @param file to sign
	 * @param init signature init
	 * @param offset signature offset
	 * @return signature
	 */
	protected abstract byte[] signatureFile(File file,long init,long offset) throws IOException;
	
	/**
	 * Signature of Object
	 * @param obj Object to sign
	 * @return byte[] signature
	 */
	protected abstract byte[] signatureObject(Object obj) throws IOException;
	
	/**
	 * Send file signature
	 * @param file file to send signature
	 * @return byte[] signature
	 * @throws IOException any I/O error occurred
	 */
	public byte[] getSignature(File file) throws IOException 
	{
		return signatureFile(file);
	}
	
	/**
	 * Send object signature
	 * @param obj object to send signature
	 * @return byte[] signature
	 * @throws IOException
	 */
	public byte[] getSignature(Object obj) throws IOException
	{
		return signatureObject(obj);
	}
	
	/**
	 * Send file signature
	 * @param file file to send signature
	 * @param init signature init
	 * @param offset signature offset
	 * @return byte[] signature
	 * @throws IOException
	 */
	public byte[] getSignature(File file,long init,long offset) throws IOException
	{
		return signatureFile(file,init, offset);
	}
}
