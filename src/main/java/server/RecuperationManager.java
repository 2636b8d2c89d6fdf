/*
 * Runs the recovery listener. It builds an authenticator, recovery logic, a verifier and an
 * updater, each over its own database operations object from one Database, and then accepts secure
 * connections in a loop. While the logged-in count is below maxUsers, each accepted client gets
 * its own ThreadRecovery sharing these components and the isStable flag; otherwise the connection
 * is closed at once. stopRun clears the flag and closes the connection manager.
 */
package server;

import communication.Connection;
import communication.ConnectionException;
import communication.ServerSecureConnectionManager;

import database.Database;
import database.DatabaseOperationsCapsules;
import database.DatabaseOperationsCapsulesTemporary;
import database.DatabaseOperationsIdentifiers;

import java.io.File;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import security.CipherFile;
import security.SealedObj;
import security.Signature;

public class RecuperationManager extends Process {
	
	private Recovery recovery;
	private File folderCapsuleTemporary;
	
	public RecuperationManager (Database database, Signature signature, SealedObj sealedObj, CipherFile cipher,
						int portServer, int maxUsers, File folderCapsule, File folderTemporary, Logger logger) throws SQLException {
		authenticator = new Authenticator(new DatabaseOperationsIdentifiers(database.getConnection()), sealedObj, signature);
		recovery = new Recovery(new DatabaseOperationsCapsulesTemporary(database.getConnection()),
								new DatabaseOperationsCapsules(database.getConnection()),
								folderTemporary);//folder temporario
		verifier = new Verifier(new DatabaseOperationsCapsules(database.getConnection()));
		updater = new Updater(new DatabaseOperationsIdentifiers(database.getConnection()),
							  new DatabaseOperationsCapsulesTemporary(database.getConnection()));
		this.portServer = portServer;
		this.maxUsers = maxUsers;
		this.folderCapsuleTemporary= folderTemporary;// folder temporario
		isStable = new AtomicBoolean(true);
		this.logger = logger;
	}
	
	
	public void run() {
		Connection conn = null;
		try {
			serverSecureConnectionManager =  new ServerSecureConnectionManager(portServer);
			// The flag is checked only between accepts, so after stopRun the loop ends once the
			// current accept returns or throws.
			while(isStable.get()) {
				try {
					System.out.println("ReplicationManager: waiting clients");
					conn = null;
					conn = serverSecureConnectionManager.acceptConnection();
					// The limit counts logged-in clients from the authenticator, not open
					// connections, so clients that have connected but not yet logged in are not
					// counted.
					if (authenticator.getNumberIdentifiers() < maxUsers) {
						System.out.println("number users: "+authenticator.getNumberIdentifiers());
						new ThreadRecovery(conn, authenticator, verifier, recovery, updater, folderCapsuleTemporary, isStable, logger).start();
					}
					else
						closeConnection(conn);	
				} 
				catch (ConnectionException e) {
					logger.log(Level.WARNING, e.getMessage());
					// conn is null when acceptConnection threw, so no earlier client's connection is
					// closed.
					closeConnection(conn);
				}		
			}
		} 
		catch (ConnectionException e) {
			// Reached only when the connection manager cannot be created, because the inner catch
			// handles accept failures; run then ends without calling System.exit.
			logger.log(Level.SEVERE, e.getMessage());
		}
	}
	
	
	public void stopRun() {
		isStable.set(false);
		if (serverSecureConnectionManager != null) {
			try {serverSecureConnectionManager.close();} 
			catch (ConnectionException e) {}
		}
	}
	
	private void closeConnection(Connection conn) {
		if (conn != null) {
			try { conn.close(); }
			catch (ConnectionException e) {}
		}		
	}
}
