package database;

import capsules.CapsuleSpecification;

import com.Ostermiller.util.Base64;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The capsules made by CapsuleLoader: name, length, Base64 SHA-1 hash, how many times each was
 * handed out for replication and whether it was restored.
 */
public class DatabaseOperationsCapsules extends DatabaseOperations {

	public DatabaseOperationsCapsules(ConnectionDB connectionDB) {
		super(connectionDB);
	}

	public void insertCapsule(String name, long length, String hash) throws SQLException {
		update("INSERT INTO capsules (name, length, hash) VALUES (?, ?, ?)", name, length, hash);
	}

	public boolean existsCapsule(String name) throws SQLException {
		return queryValue("SELECT 1 FROM capsules WHERE name = ?", name) != null;
	}

	/**
	 * @return the length of the capsule, 0 for an unknown name
	 */
	public long getLengthCapsule(String name) throws SQLException {
		Object length = queryValue("SELECT length FROM capsules WHERE name = ?", name);
		return length == null ? 0 : ((Number) length).longValue();
	}

	/**
	 * @return the stored capsule with its hash as SHA-1 bytes, null for an unknown name
	 */
	public CapsuleSpecification getCapsuleSpecification(String name) throws SQLException {
		return queryCapsule("SELECT name, length, hash FROM capsules WHERE name = ?", name);
	}

	/**
	 * @return the capsule replicated the fewest times so far, null when there is none
	 */
	public CapsuleSpecification getCapsuleForReplication() throws SQLException {
		return queryCapsule("SELECT name, length, hash FROM capsules ORDER BY replications, name LIMIT 1");
	}

	public void setCapsuleReplicated(String name) throws SQLException {
		update("UPDATE capsules SET replications = replications + 1 WHERE name = ?", name);
	}

	public boolean isCapsuleRestore(String name) throws SQLException {
		return queryValue("SELECT 1 FROM capsules WHERE name = ? AND restored", name) != null;
	}

	public void setCapsuleRestore(String name) throws SQLException {
		update("UPDATE capsules SET restored = TRUE WHERE name = ?", name);
	}

	private CapsuleSpecification queryCapsule(String sql, Object... values) throws SQLException {
		try (PreparedStatement statement = prepare(sql, values); ResultSet result = statement.executeQuery()) {
			if (!result.next()) {
				return null;
			}
			return new CapsuleSpecification(result.getString(1), result.getLong(2),
					Base64.decodeToBytes(result.getString(3)), 0);
		}
	}
}
