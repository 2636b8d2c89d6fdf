/*
 * Reads and updates client rows in identifiers, keyed by email and id together; no method here
 * inserts a row.
 */
package database;

import java.sql.SQLException;

/**
 * The identifiers of the clients: email, id, offered space and number of correct capsules.
 */
public class DatabaseOperationsIdentifiers extends DatabaseOperations {

	public DatabaseOperationsIdentifiers(ConnectionDB connectionDB) {
		super(connectionDB);
	}

	public boolean existsIdentifierId(String email, int id) throws SQLException {
		return queryValue("SELECT 1 FROM identifiers WHERE email = ? AND id = ?", email, id) != null;
	}

	/**
	 * These setters only change an existing row: with no matching email and id the UPDATE changes
	 * nothing and raises no error.
	 */
	public void setNumberCapsulesIdentifier(String email, int id, int numberCapsules) throws SQLException {
		update("UPDATE identifiers SET number_capsules = ? WHERE email = ? AND id = ?", numberCapsules, email, id);
	}

	public void setOfferedSpaceIdentifier(String email, int id, long offeredSpace) throws SQLException {
		update("UPDATE identifiers SET offered_space = ? WHERE email = ? AND id = ?", offeredSpace, email, id);
	}
}
