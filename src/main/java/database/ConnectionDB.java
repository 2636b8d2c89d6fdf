/*
 * Holds the JDBC connection that a Database opened, and close() closes that underlying connection.
 */
package database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One open JDBC connection to the database.
 */
public class ConnectionDB {
	private Connection connection;

	public ConnectionDB(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public void close() throws SQLException {
		connection.close();
	}
}
