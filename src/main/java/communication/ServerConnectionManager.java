/*
 * Listens on a TCP port and turns each accepted client into a ServerConnection. acceptConnection
 * blocks first for a client and then for that client's stream header.
 */
package communication;

import java.io.IOException;
import java.net.ServerSocket;

public class ServerConnectionManager {
	private ServerSocket socket;
	
	public ServerConnectionManager(int port) throws ConnectionException {
		try {
			this.socket = new ServerSocket(port);
		} catch (IOException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
	
	public Connection acceptConnection() throws ConnectionException {
		try {
			return new ServerConnection(this.socket.accept());
		} catch (IOException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
	
	public void close() throws ConnectionException {
		try {
			if (this.socket != null) {
				// Closing the listener makes an accept blocked in another thread throw, which
				// reaches the caller as ConnectionException.
				this.socket.close();
				this.socket = null;
			}
		} catch(IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
}
