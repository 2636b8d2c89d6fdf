/*
 * Wraps one socket as a Connection that speaks Java serialization both ways. Each doSend or
 * doReceive hook maps one value to one ObjectOutputStream or ObjectInputStream call and turns an
 * IOException into a ConnectionException with the same message. Primitives and raw bytes carry no
 * type tag, so the peer must read and write in the same order with matching types.
 */
package communication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class ServerSecureConnection extends Connection {

	//protocol enums and interface inherited
	protected Socket socket;
	
	protected ObjectOutputStream send;
	protected ObjectInputStream receive;
	
	public ServerSecureConnection(Socket socket) throws ConnectionException {
		try {			
			this.socket = socket;	
			// The ObjectInputStream constructor blocks until it has read the peer's stream header,
			// so the peer must create its ObjectOutputStream first; if both ends build their input
			// stream first, both wait forever.
			receive = new ObjectInputStream(socket.getInputStream()); 
			// Set before any read, so every object this connection receives is checked against
			// PROTOCOL.
			receive.setObjectInputFilter(PROTOCOL);
			send = new ObjectOutputStream(socket.getOutputStream());
		} catch (IOException ioe) {
			// Releases the socket when stream setup fails; an error from that close is ignored so
			// the setup error's message is the one reported.
			try { socket.close(); } catch (IOException e) { }
			throw new ConnectionException(ioe.getMessage());
		}
	}

	@Override
	protected void doSend(boolean b) throws ConnectionException {
		try {
			send.writeBoolean(b);
			send.flush();
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}

	@Override
	protected void doSend(Object o) throws ConnectionException {	
		try {
			// ObjectOutputStream remembers objects already sent, so sending the same instance
			// again sends only a back-reference, and changes made to it in between do not reach
			// the peer.
			send.writeObject(o);
			send.flush();
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}

	@Override
	protected void doSend(String s) throws ConnectionException {
		try {
			// writeUTF prefixes a two-byte length, so a string longer than 65535 encoded bytes
			// fails with an IOException, reported as a ConnectionException.
			send.writeUTF(s);
			send.flush();
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}
	
	@Override
	protected void doSend(long l) throws ConnectionException {
		try {
			send.writeLong(l);
			send.flush();
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}
	
	@Override
	protected void doSend(byte[] bytes) throws ConnectionException {
		try {
			send.write(bytes);
			send.flush();
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}

	@Override
	protected void doSend(byte[] bytes, int init, int len) throws ConnectionException {
		try {
			send.write(bytes,init,len);
			send.flush();
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}
	
	@Override
	protected Object doReceiveObject() throws ConnectionException {
		try {
			return receive.readObject();
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		} catch (ClassNotFoundException cnfe) {
			throw new ConnectionException(cnfe.getMessage());
		}
	}
	
	@Override
	protected boolean doReceiveBoolean() throws ConnectionException {
		try {
			return receive.readBoolean();
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}
	
	@Override
	protected int doReceiveBytes(byte[] bytes) throws ConnectionException {
		try {
			// May fill only part of the array; the return is the count read, or -1 at the end of
			// the stream or of the current block of primitive data, so callers must loop to fill a
			// whole buffer.
			return receive.read(bytes);
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}
	@Override
	protected long doReceiveLong() throws ConnectionException {
		try {
			return receive.readLong();
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}
	@Override
	protected int doReceiveInt()  throws ConnectionException {
		try {
			return receive.readInt();
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}

	@Override
	protected String doReceiveString() throws ConnectionException {
		try {
			return receive.readUTF();
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}
	
	@Override
	protected void doFlush() throws ConnectionException {
		try {
			send.flush();
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}
	
	@Override
	protected void doClose() throws ConnectionException {
		try {
			// Closes the socket first, then the streams, nulling each field so a second call skips
			// what is already closed; afterwards send and receive are null and must not be used.
			if (socket != null) {
				socket.close();
				socket=null;	
			}		
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
		try {
			if (send != null) {
				send.close();
				send = null;
			}
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
		try {
			if (receive != null) {
				receive.close();
				receive = null;
			}
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}

}
