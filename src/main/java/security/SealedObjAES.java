/*
 * Seals and unseals serializable objects with AES under one 16-byte key, sharing one Cipher that
 * each call re-initializes for its direction.
 */
package security;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

public class SealedObjAES extends SealedObj {

	public static final int keySize = 16;
	
	private Cipher cipher;
	private SecretKeySpec keySpec;
	
	public SealedObjAES(byte[] keyBytes) throws InvalidKeyException, GeneralSecurityException {
		if(keyBytes.length != keySize)
			throw new InvalidKeyException();		
		
		cipher = Cipher.getInstance("AES");		
        keySpec = new SecretKeySpec(keyBytes,"AES");
	}
	
	@Override
	protected SealedObject sealObj(Object obj) throws IOException, GeneralSecurityException {			
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		// The object is serialized and encrypted now, so later changes to it are not in the sealed
		// copy; an object that is not Serializable fails the cast with a ClassCastException.
		return new SealedObject((Serializable) obj, cipher);
	}

	@Override
	protected Object unsealObj(SealedObject sealedObj)
			throws IOException, ClassNotFoundException, GeneralSecurityException {
		cipher.init(Cipher.DECRYPT_MODE, keySpec);
		return sealedObj.getObject(cipher);
	}
}
