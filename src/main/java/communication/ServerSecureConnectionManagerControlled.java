/*
 * Listens for TLS connections on one port like ServerSecureConnectionManager, but wraps each
 * accepted socket in a ServerSecureConnectionControlled.
 */
package communication;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

public class ServerSecureConnectionManagerControlled {

	
	private ServerSocket socket;
	/**
	 * Passed unchanged to every accepted connection, so all of them get the same throttle value.
	 */
	private int bandwidth;
	
	public ServerSecureConnectionManagerControlled(int port,int bandwidth) throws ConnectionException {
		try {
			ServerSocketFactory factory = SSLServerSocketFactory.getDefault();
			socket = factory.createServerSocket(port);
			this.bandwidth = bandwidth;
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}
	
	public Connection acceptConnection() throws ConnectionException {
		try {
			return new ServerSecureConnectionControlled(socket.accept(),bandwidth);
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}
	
	public void close() throws ConnectionException {
		try {
			if(socket != null) {
				// Closing the server socket makes an acceptConnection blocked in accept fail with
				// a ConnectionException; nulling it makes a second close a no-op.
				socket.close();
				socket = null;
			}
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}
}
