/*
 * Stores one row per capsule, email and id in capsules_temporary, with a complete flag. Every
 * lookup, update and delete matches all three keys through WHERE, so the same capsule sent by two
 * clients gives two separate rows.
 */
package database;

import capsules.CapsuleTemporarySpecification;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The capsules that clients upload in recovery, one entry per capsule and client, marked complete
 * once the whole capsule has arrived.
 */
public class DatabaseOperationsCapsulesTemporary extends DatabaseOperations {

	/**
	 * Starts with a space so it can follow a table name directly, and its placeholders are bound
	 * in the order name, email, id. The complete check, for example, becomes SELECT 1 FROM
	 * capsules_temporary WHERE name = ? AND email = ? AND id = ? AND complete.
	 */
	private static final String WHERE = " WHERE name = ? AND email = ? AND id = ?";

	public DatabaseOperationsCapsulesTemporary(ConnectionDB connectionDB) {
		super(connectionDB);
	}

	public boolean existsCapsuleTemporay(String name, String email, int id) throws SQLException {
		return queryValue("SELECT 1 FROM capsules_temporary" + WHERE, name, email, id) != null;
	}

	public void insertCapsuleTemporay(String name, String email, int id) throws SQLException {
		update("INSERT INTO capsules_temporary (name, email, id) VALUES (?, ?, ?)", name, email, id);
	}

	public boolean isCompleteCapsuleTemporay(String name, String email, int id) throws SQLException {
		return queryValue("SELECT 1 FROM capsules_temporary" + WHERE + " AND complete", name, email, id) != null;
	}

	public void setCapsuleTemporaryComplety(String name, String email, int id) throws SQLException {
		update("UPDATE capsules_temporary SET complete = TRUE" + WHERE, name, email, id);
	}

	public void deleteCapsuleTemporary(String name, String email, int id) throws SQLException {
		update("DELETE FROM capsules_temporary" + WHERE, name, email, id);
	}

	/**
	 * @return the complete entries
	 */
	public List<CapsuleTemporarySpecification> getListCapsuleTemporary() throws SQLException {
		List<CapsuleTemporarySpecification> list = new ArrayList<>();
		// Only rows flagged complete are read, and the list is empty when there are none.
		try (PreparedStatement statement = prepare("SELECT name, email, id FROM capsules_temporary WHERE complete");
				ResultSet result = statement.executeQuery()) {
			while (result.next()) {
				list.add(new CapsuleTemporarySpecification(result.getString(1), result.getString(2), result.getInt(3)));
			}
		}
		return list;
	}
}
