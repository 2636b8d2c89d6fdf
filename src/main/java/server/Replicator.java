/*
 * Hands out capsules to replicate one at a time, under a lock so that picking a capsule and
 * marking it replicated happen together.
 */
package server;

import capsules.CapsuleSpecification;

import database.DatabaseOperationsCapsules;

import java.sql.SQLException;

public class Replicator {
	private DatabaseOperationsCapsules dbOpCapsules;
	private Boolean accessSynchronized;
	
	public Replicator(DatabaseOperationsCapsules dbOpCapsules) {
		this.dbOpCapsules = dbOpCapsules;
		accessSynchronized = new Boolean(true);
	}
	
	
	/**
	 * Holding the lock across both database calls means no other thread using this Replicator can
	 * run between the pick and the mark.
	 */
	public CapsuleSpecification getCapsuleSpecification() throws SQLException {
		CapsuleSpecification capsuleSpecification;
		synchronized (accessSynchronized) {
			capsuleSpecification = dbOpCapsules.getCapsuleForReplication();
			dbOpCapsules.setCapsuleReplicated(capsuleSpecification.getName());
		}
		return capsuleSpecification;
	}
	
	
	public void close() throws SQLException {
		synchronized (accessSynchronized) {
			if (dbOpCapsules != null) { 
				dbOpCapsules.close();
				dbOpCapsules = null;
			}
		}
	}
}
