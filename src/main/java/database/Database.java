package database;

import java.sql.SQLException;

/**
 * A database that gives connections.
 */
public abstract class Database {

	public abstract ConnectionDB getConnection() throws SQLException;
}
