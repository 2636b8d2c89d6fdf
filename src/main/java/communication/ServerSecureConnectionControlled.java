/*
 * Throttles the raw byte sends and receives of a ServerSecureConnection by wrapping its object
 * streams in ftp4che bandwidth-controlled streams. Objects, strings and primitives still go
 * through the inherited, unthrottled methods.
 */
package communication;

import java.io.IOException;
import java.net.Socket;

import org.ftp4che.io.BandwidthControlledInputStream;
import org.ftp4che.io.BandwidthControlledOutputStream;

public class ServerSecureConnectionControlled extends ServerSecureConnection {

	/**
	 * Multiplier for the bandwidth argument; a bandwidth of 56 gives each wrapper a limit of
	 * 56*128 = 7168.
	 */
	private static final int KBits = 128;
	
	//protocol enums and interface inherited
	protected BandwidthControlledOutputStream sendControlled;
	protected BandwidthControlledInputStream receiveControlled;

	public ServerSecureConnectionControlled(Socket socket,int bandwidth) throws ConnectionException {
		super(socket);	
		// The wrappers sit on top of receive and send, so throttled bytes still travel inside the
		// serialization stream. The int product stays in range only while bandwidth is at most
		// 16777215.
		receiveControlled = new BandwidthControlledInputStream(receive, bandwidth*KBits);
		sendControlled = new BandwidthControlledOutputStream(send, bandwidth*KBits);
	}
	
	@Override
	protected void doSend(byte[] bytes) throws ConnectionException {
		try {
			sendControlled.write(bytes);
			// Flushes send, the stream the wrapper writes into, so the bytes leave at once.
			send.flush();
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}

	@Override
	protected void doSend(byte[] bytes, int init, int len) throws ConnectionException {
		try {
			sendControlled.write(bytes,init,len);
			send.flush();
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}
	
	@Override
	protected int doReceiveBytes(byte[] bytes) throws ConnectionException {
		try {
			return receiveControlled.read(bytes);
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}
		
	@Override
	protected void doClose() throws ConnectionException {
		try {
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
				send=null;
			}	
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
		try {
			if(receive != null) {
				receive.close();
				receive = null;
			}
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
		// The wrappers are closed after the streams they wrap; each field is nulled so a repeated
		// close skips it.
		try {
			if(sendControlled != null){
				sendControlled.close();
				sendControlled = null;
			}
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
		try {
			if(receiveControlled != null) {
				receiveControlled.close();
				receiveControlled = null;
			}
		} catch (IOException ioe) {
			throw new ConnectionException(ioe.getMessage());
		}
	}

}
