/*
 * Same plain TCP client connection, but raw byte transfers pass through ftp4che
 * bandwidth-controlled streams layered over the object streams the parent built. Only the two
 * byte[] send methods and doReceiveBytes use the wrappers. Objects, strings, longs and booleans
 * still go straight through the inherited object streams.
 */
package communication;

import java.io.IOException;

import org.ftp4che.io.BandwidthControlledInputStream;
import org.ftp4che.io.BandwidthControlledOutputStream;

public class ClientConnectionControlled extends ClientConnection {
	private static final int KBits = 128;
	
	protected BandwidthControlledOutputStream sendControlled;
	protected BandwidthControlledInputStream receiveControlled;
	
	public ClientConnectionControlled(String hostname, int port, int bandwidth)
	throws ConnectionException {
		// The wrappers need the send and receive streams the parent constructor creates, so they
		// are built after it.
		super(hostname, port);
		
		// The limit passed is bandwidth times KBits, so 56 gives 7168 and 1024 gives 131072.
		this.sendControlled = new BandwidthControlledOutputStream(this.send, 
				bandwidth * KBits);
		this.receiveControlled = new BandwidthControlledInputStream(
				this.receive, bandwidth * KBits);
	}

	protected void doSend(byte[] buffer) throws ConnectionException {
		try {
			this.sendControlled.write(buffer);
			// The wrapper writes into the object stream, which buffers, so it is the object stream
			// that gets flushed.
			this.send.flush();
		} catch(IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
	
	protected void doSend(byte[] buffer, int init, int length)
	throws ConnectionException {
		try {
			this.sendControlled.write(buffer, init, length);
			this.send.flush();
		} catch(IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
	
	protected int doReceiveBytes(byte[] buffer) throws ConnectionException {
		try {
			return this.receiveControlled.read(buffer);
		} catch(IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
	
	protected void doClose() throws ConnectionException {
		try {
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
		
		try {
			// The wrappers are closed last, after the streams beneath them.
			if (this.sendControlled != null) {
				this.sendControlled.close();
				this.sendControlled = null;
			}
		} catch (IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
		
		try {
			if (this.receiveControlled != null) {
				this.receiveControlled.close();
				this.receiveControlled = null;
			}		
		} catch(IOException ex) {
			throw new ConnectionException(ex.getMessage());
		}
	}
}
