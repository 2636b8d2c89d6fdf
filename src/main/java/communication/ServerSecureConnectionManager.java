/*
 * Listens for TLS connections on one port and hands each accepted socket to a new
 * ServerSecureConnection.
 */
package communication;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

public class ServerSecureConnectionManager {

	private ServerSocket socket;
	
	public ServerSecureConnectionManager(int port) throws ConnectionException {
		try {
			// The default factory takes its keys and trust settings from the JSSE default SSL
			// context, such as the javax.net.ssl system properties.
			ServerSocketFactory factory = SSLServerSocketFactory.getDefault();
			socket = factory.createServerSocket(port);
			
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}
	
	public Connection acceptConnection() throws ConnectionException {
		try {
			// accept blocks until a client connects; the TLS handshake then runs on the first
			// read, which is the stream-header read in the connection's constructor.
			return new ServerSecureConnection(socket.accept());
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}
	
	public void close() throws ConnectionException {
		try {
			if(socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}
}
