/*
 * TLS counterpart of the plain client connection. It builds an SSLContext, opens an SSLSocket to
 * the host and port and enables host-name checking, then layers the same object streams and
 * PROTOCOL filter over it. Sends write and flush at once, and reads block. Every failure,
 * including context setup errors, becomes a ConnectionException with only the original message.
 * Values must be read in the order and kind the peer wrote them.
 */
package communication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class ClientSecureConnection extends Connection {
	protected Socket socket;
	protected ObjectOutputStream send;
	protected ObjectInputStream receive;
	
	public ClientSecureConnection(String hostname, int port)
	throws ConnectionException {
		try {
			// default trust managers: the server certificate is verified, and so is its host name
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new java.security.SecureRandom());
			SocketFactory socketFactory = sc.getSocketFactory();
			
			// The socket connects here, but the TLS handshake only starts on the first read or
			// write, which is why the parameters set below still take effect.
			this.socket = socketFactory.createSocket(hostname, port);
			SSLParameters parameters = ((SSLSocket) this.socket).getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) this.socket).setSSLParameters(parameters);
			// Host-name checking has to be set before this point, because building the object
			// streams is the first traffic over the socket and so starts the handshake.
			this.send = new ObjectOutputStream(this.socket.getOutputStream());
			// As in the plain client, output is built before input, the reverse of the server's
			// order, because this constructor blocks until the peer's header is read.
			this.receive = new ObjectInputStream(this.socket.getInputStream());
			this.receive.setObjectInputFilter(PROTOCOL);
		} catch(IOException ex) {
			// Closing the partly set-up socket keeps a failed handshake or stream setup from
			// leaking it. Errors from the close itself are dropped.
			try { if (this.socket != null) { this.socket.close(); } } catch (IOException e) { }
			throw new ConnectionException(ex.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new ConnectionException(e.getMessage());
		} catch (KeyManagementException e) {
			throw new ConnectionException(e.getMessage());
		}
	}

	protected void doSend(boolean bool) throws ConnectionException {
		try {
			this.send.writeBoolean(bool);
			this.send.flush();
		} catch (IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
	
	protected void doSend(Object obj) throws ConnectionException {
		try {
			// No reset is ever issued, so resending a changed instance delivers only a
			// back-reference to its first state.
			this.send.writeObject(obj);
			this.send.flush();
		} catch(IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
	
	protected void doSend(String str) throws ConnectionException {
		try {
			this.send.writeUTF(str);
			this.send.flush();
		} catch(IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
	
	protected void doSend(long l) throws ConnectionException {
		try {
			this.send.writeLong(l);
			this.send.flush();
		} catch(IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}

	protected void doSend(byte[] buffer) throws ConnectionException {
		try {
			this.send.write(buffer);
			this.send.flush();
		} catch(IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
	
	protected void doSend(byte[] buffer, int init, int length)
	throws ConnectionException {
		try {
			this.send.write(buffer, init, length);
			this.send.flush();
		} catch(IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
	
	protected Object doReceiveObject() throws ConnectionException {
		try {
			// Classes outside PROTOCOL are refused with InvalidClassException, which becomes
			// ConnectionException like any other IOException.
			return this.receive.readObject();
		} catch(IOException ex) {
			throw new ConnectionException(ex.getMessage());
		} catch (ClassNotFoundException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}

	protected boolean doReceiveBoolean() throws ConnectionException {
		try {
			return this.receive.readBoolean();
		} catch (IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
	
	protected int doReceiveBytes(byte[] buffer) throws ConnectionException {
		try {
			return this.receive.read(buffer);
		} catch(IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
	
	protected long doReceiveLong() throws ConnectionException {
		try {
			return this.receive.readLong();
		} catch(IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
	
	protected int doReceiveInt() throws ConnectionException {
		try {
			return this.receive.readInt();
		} catch(IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
	
	protected String doReceiveString() throws ConnectionException {
		try {
			return this.receive.readUTF();
		} catch(IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
	
	protected void doFlush() throws ConnectionException {
		try {
			this.send.flush();
		} catch(IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
	
	protected void doClose() throws ConnectionException {
		try {
			// The socket is closed first and each field is nulled once closed. A throw from one
			// close skips those after it, and the object must not be used again.
			if (this.socket != null) {
				this.socket.close();
				this.socket = null;
			}
		} catch (IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
		
		try {
			if (this.send != null) {
				this.send.close();
				this.send = null;
			}
		} catch (IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
		
		try {
			if (this.receive != null) {
				this.receive.close();
				this.receive = null;
			}
		} catch (IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
}
