package database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs the parameterised statements of the database operations over one connection.
 */
abstract class DatabaseOperations {
	private ConnectionDB connectionDB;

	DatabaseOperations(ConnectionDB connectionDB) {
		this.connectionDB = connectionDB;
	}

	PreparedStatement prepare(String sql, Object... values) throws SQLException {
		PreparedStatement statement = connectionDB.getConnection().prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			statement.setObject(i + 1, values[i]);
		}
		return statement;
	}

	void update(String sql, Object... values) throws SQLException {
		try (PreparedStatement statement = prepare(sql, values)) {
			statement.executeUpdate();
		}
	}

	/**
	 * The first column of the first row, or null when there is no row.
	 */
	Object queryValue(String sql, Object... values) throws SQLException {
		try (PreparedStatement statement = prepare(sql, values); ResultSet result = statement.executeQuery()) {
			return result.next() ? result.getObject(1) : null;
		}
	}

	public void close() throws SQLException {
		connectionDB.close();
	}
}
