/*
 * Authenticates clients by unsealing their identity, checking its signature and its database
 * record, and tracks logged-in emails with their ids in a table guarded by one lock. loginClient
 * adds an entry on success and logoutClient removes it. getNumberIdentifiers reports the count
 * that the managers compare against their client limit.
 */
package server;

import client.Identifier;
import client.Information;

import database.DatabaseOperationsIdentifiers;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;

import security.SealedObj;
import security.Signature;

public class Authenticator {
	private DatabaseOperationsIdentifiers dbOpIdentifiers;
	private SealedObj sealed;
	private Signature signature;
	private Boolean accessSynchronized;
	private Hashtable<String, Integer> listIdentifiers;
	
	public Authenticator(DatabaseOperationsIdentifiers dbOpIdentifiers, SealedObj sealed, Signature signature){
		 this.sealed = sealed;
		 this.signature = signature;
		 this.dbOpIdentifiers = dbOpIdentifiers;
		 accessSynchronized =  new Boolean(true);
		 listIdentifiers = new Hashtable<String, Integer>();
	}
	
	
	/**
	 * Returns the unsealed Information only if the sent signature bytes equal a fresh signature of
	 * it, the email and id exist in the database, and the email is not already logged in.
	 * Otherwise, or if unsealing throws a security or class error, it returns null, so a second
	 * login with the same email fails until logoutClient runs.
	 */
	public Information loginClient(Identifier identifier) throws IOException, SQLException {
		synchronized (accessSynchronized) {
			try {
				Information information = (Information) sealed.getUnsealedObj(identifier.getSealedInfo());
				if (Arrays.equals(identifier.getSignedInfo(), signature.getSignature(information)) &&
					dbOpIdentifiers.existsIdentifierId(information.getEmail(), information.getId()) &&
					!listIdentifiers.containsKey(information.getEmail())) {
					listIdentifiers.put(information.getEmail(), information.getId());
					System.out.println("Authenticator.loginClient: "+ information.getEmail()+"->OK");
					return information;
				}
				else
					System.out.println("Authenticator.loginClient: "+ information.getEmail()+"->NOT OK");
			} catch (GeneralSecurityException e) {
			} catch (ClassNotFoundException e) {}
			return null;
		}
	}
	
	
	public void logoutClient(String email) {
		synchronized (accessSynchronized) {
			listIdentifiers.remove(email);
		}
	}
	

	public int getNumberIdentifiers() {
		int size;
		synchronized (accessSynchronized) {
			size = listIdentifiers.size();
		}
		return size;
	}
	

	public void close() throws SQLException {
		synchronized (accessSynchronized) {
			if (dbOpIdentifiers != null) {
				dbOpIdentifiers.close();
			}
		}
	}
}
