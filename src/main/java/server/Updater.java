/*
 * Writes per-client counts, offered space and temporary-capsule completion to the database. Every
 * method holds the lock of one object created in the constructor, so calls from all session
 * threads sharing an Updater run one at a time. Clients are keyed by email and id.
 */
package server;

import database.DatabaseOperationsCapsulesTemporary;
import database.DatabaseOperationsIdentifiers;

import java.sql.SQLException;

public class Updater
{
  private DatabaseOperationsIdentifiers      dbOpIdentifiers;
	private DatabaseOperationsCapsulesTemporary dbOpCapsulesTemporary;

	/**
	 * Lock object; new Boolean creates a distinct instance for each Updater rather than the shared
	 * Boolean.TRUE.
	 */
	private Boolean accessSynchronized;						

	public Updater(DatabaseOperationsIdentifiers dbOpIdentifiers, DatabaseOperationsCapsulesTemporary dbOpCapsulesTemporary)
	{
	  this.dbOpIdentifiers      	  = dbOpIdentifiers;
    this.dbOpCapsulesTemporary  = dbOpCapsulesTemporary;

		accessSynchronized = new Boolean(true);
	}

	public void setNumberCapsules(String email, int id, int numberCapsules) throws SQLException
	{
		synchronized(accessSynchronized)
		{
			dbOpIdentifiers.setNumberCapsulesIdentifier(email, id, numberCapsules);
		}
	}
	
	public void setOfferedSpace(String email, int id, long offeredSpace) throws SQLException
	{
		synchronized(accessSynchronized)
		{
			dbOpIdentifiers.setOfferedSpaceIdentifier(email, id, offeredSpace);
		}
	}

	public void setCapsuleTemporaryComplety(String nameCapsule, String email, int id) throws SQLException
	{
		synchronized(accessSynchronized)
		{
			dbOpCapsulesTemporary.setCapsuleTemporaryComplety(nameCapsule, email, id);
		}
	}

	/**
	 * Closes under the same lock, so it waits for any write already in progress; null handles are
	 * skipped.
	 */
	public void close() throws SQLException
	{
		synchronized(accessSynchronized)
		{
			if(dbOpIdentifiers != null)
			{
				dbOpIdentifiers.close();
			}

			if(dbOpCapsulesTemporary != null)
			{
				dbOpCapsulesTemporary.close();
			}
		}
	}
}
