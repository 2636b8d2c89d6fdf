package database;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A MySQL or MariaDB database, reached with MySQL Connector/J.
 */
public class DatabaseMysql extends Database {
	private String url;
	private String username;
	private String password;

	public DatabaseMysql(String hostname, String username, String password, String nameDatabase) {
		this.url = "jdbc:mysql://" + hostname + "/" + nameDatabase;
		this.username = username;
		this.password = password;
	}

	/**
	 * Opens a new connection on each call.
	 */
	@Override
	public ConnectionDB getConnection() throws SQLException {
		return new ConnectionDB(DriverManager.getConnection(url, username, password));
	}
}
