package security;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.SealedObject;

public abstract class SealedObj 
{
	/**
	 * seal object
	 * @param obj object to seal
	 * @return sealed object
	 */
	protected abstract SealedObject sealObj(Object obj) throws IOException,GeneralSecurityException;
	
	/**
	 * unseal object
	 * @param sealedObj sealed object to open
	 * @return unsealed object
	 */
	protected abstract Object unsealObj(SealedObject sealedObj) throws IOException,ClassNotFoundException,GeneralSecurityException;
	
	/**
	 * Send Sealed Obj 
	 * @param obj object to send
	 * @return sealedObject encrypted
	 */
	public SealedObject getSealedObj(Object obj) throws IOException,GeneralSecurityException
	{
		return sealObj(obj);
	}
	
	/**
	 * Receive unsealed Obj
	 * @param sealedObj sealed object recevied
	 * @return unsealed object
	 * @throws IOException,ClassNotFoundException,GeneralSecurityException
	 */
	public Object getUnsealedObj(SealedObject sealedObj) throws IOException,ClassNotFoundException,GeneralSecurityException
	{
		return unsealObj(sealedObj);
	}
}
