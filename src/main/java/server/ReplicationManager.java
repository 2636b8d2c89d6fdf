/*
 * Runs the replication listener. It builds an authenticator, a replicator, a verifier and an
 * updater over separate database operations objects from one Database, and accepts secure
 * connections until isStable is cleared. Each client admitted under the maxUsers limit of
 * logged-in clients gets a ThreadReplication sharing these components, the capsule folder and
 * maxReplication; refused clients are closed at once. stopRun clears the flag and closes the
 * connection manager.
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

import security.SealedObj;
import security.Signature;

public class ReplicationManager extends Process {
	private Replicator replicator;
	private int maxReplication;
	
	public ReplicationManager(Database database, Signature signature, SealedObj sealedObj, int portServer, 
							int maxUsers, File folderCapsule, Logger logger, int maxReplication) throws SQLException {
		authenticator = new Authenticator(new DatabaseOperationsIdentifiers(database.getConnection()), sealedObj, signature);
		replicator = new Replicator(new DatabaseOperationsCapsules(database.getConnection()));
		verifier = new Verifier(new DatabaseOperationsCapsules(database.getConnection()));
		updater = new Updater(new DatabaseOperationsIdentifiers(database.getConnection()),
							  new DatabaseOperationsCapsulesTemporary(database.getConnection()));
		this.folderCapsule = folderCapsule;
		this.portServer = portServer;
		this.maxUsers = maxUsers;
		this.logger = logger;
		this.maxReplication = maxReplication;
		isStable = new AtomicBoolean(true);
	}
	
	
	public void run() {
		Connection conn = null;
		try {
			// A ConnectionException here skips the loop and goes straight to the SEVERE log below.
			serverSecureConnectionManager =  new ServerSecureConnectionManager(portServer);
			while(isStable.get()) {
				try {
					System.out.println("ReplicationManager: waiting clients");
					conn = null;
					conn = serverSecureConnectionManager.acceptConnection();
					if (authenticator.getNumberIdentifiers() < maxUsers) {
						System.out.println("number users: "+authenticator.getNumberIdentifiers());
						new ThreadReplication(conn, authenticator, replicator, verifier, updater, folderCapsule, isStable, logger, maxReplication).start();
					}
					else
						closeConnection(conn);	
				} 
				catch (ConnectionException e) {
					logger.log(Level.WARNING, e.getMessage());
					// conn is null when the accept itself fails: earlier connections belong to
					// their threads.
					closeConnection(conn);
				}		
			}
		} 
		catch (ConnectionException e) {
			logger.log(Level.SEVERE, e.getMessage());
		}
		// The JVM exits with status 1 whenever the loop ends, whether through stopRun or because
		// the connection manager could not be created, and this also ends any client threads still
		// running.
		System.exit(1);
	}
	
	
	public void stopRun() {
		isStable.set(false);
		if (serverSecureConnectionManager != null) {
			try {serverSecureConnectionManager.close();} 
			catch (ConnectionException e) {}
		}
	}
	
	
	/**
	 * Null-safe close; an error while closing is ignored because the connection is being dropped
	 * anyway.
	 */
	private void closeConnection(Connection conn) {
		if (conn != null) {
			try { conn.close(); }
			catch (ConnectionException e) {}
		}		
	}
}
