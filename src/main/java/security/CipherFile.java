package security;

import java.io.File;
import java.io.IOException;

public abstract class CipherFile 
{
	/**
     * Encode the input file.
     * 
     * @param inFile the file to encode
     * @param outFile file where the encode result is saved
     * @throws IOException exception thrown by any I/O error
     */  
    protected abstract void encode(File inFile, File outFile) throws IOException;
        
    /**
     * Decode the input file and save to output file.
     * 
     * @param inFile the file to be decoded  
     * @param outFile the result file 
     * @throws IOException exception thrown by any I/O error
     */    
    protected abstract void decode(File inFile, File outFile) throws IOException;    
    
    /**
     * Encrypt the input file.
     * 
     * @param in the file to encrypt 
     * @param out the encrypted file 
     * @throws IOException exception thrown by any I/O error
     */
    public void encrypt(File in, File out) throws IOException 
    {
        encode(in, out);
    }
    
    /**
     * Decrypt the input file to output file 
     * @param in the file to decrypt
     * @param out the decrypted file
     * @throws IOException exception thrown by any I/O error
     */
    public void decrypt(File in, File out) throws IOException 
    {
    	decode(in, out);
    }
}
