/*
 * Abstract base for the connections in this package. Each public send, receive, flush and close
 * call forwards to the matching protected do* method, which a subclass implements over its own
 * socket and streams. Both ends must pair calls by kind and order: send(long) with receiveLong,
 * send(String) with receiveString, send(Object) with receiveObject, and raw byte[] with
 * receiveBytes. Primitives carry no type tag on the wire.
 */
package communication;

import java.io.ObjectInputFilter;

public abstract class Connection {
	/** The classes of the objects that the client and the server send each other; no other is read. */
	public static final ObjectInputFilter PROTOCOL = ObjectInputFilter.Config.createFilter(
			"client.Identifier;client.Operation;server.ServerState;capsules.CapsuleSpecification;"
			+ "capsules.CapsuleState;javax.crypto.SealedObject;java.lang.Enum;!*");

	//connection implementation methods
	protected abstract void doSend(boolean bool) 
	throws ConnectionException;
	protected abstract void doSend(Object obj) throws ConnectionException;
	protected abstract void doSend(String str) throws ConnectionException;
	protected abstract void doSend(long l) throws ConnectionException;
	protected abstract void doSend(byte[] buffer) throws ConnectionException;
	protected abstract void doSend(byte[] buffer, int init, int length)
	throws ConnectionException;
	
	protected abstract Object doReceiveObject() throws ConnectionException;
	protected abstract int doReceiveBytes(byte[] buffer) 
	throws ConnectionException;
	protected abstract String doReceiveString() throws ConnectionException;
	protected abstract long doReceiveLong() throws ConnectionException;
	protected abstract int doReceiveInt() throws ConnectionException;
	protected abstract boolean doReceiveBoolean() throws ConnectionException;
	
	protected abstract void doFlush() throws ConnectionException;
	protected abstract void doClose() throws ConnectionException;
	
	//client methods:
	public void send(boolean bool) throws ConnectionException {
		this.doSend(bool);
	}
	
	public void send(Object obj) throws ConnectionException {
		this.doSend(obj);
	}
	
	public void send(String str) throws ConnectionException {
		this.doSend(str);
	}
	
	public void send(long l) throws ConnectionException {
		this.doSend(l);
	}
	
	public void send(byte[] buffer) throws ConnectionException {
		this.doSend(buffer);
	}
	
	public void send(byte[] buffer, int init, int length) 
	throws ConnectionException {
		this.doSend(buffer, init, length);
	}
	
	public Object receiveObject() throws ConnectionException {
		// Reading an object while the peer sent a primitive next yields OptionalDataException,
		// reported as ConnectionException.
		return this.doReceiveObject();
	}
	
	public boolean receiveBoolean() throws ConnectionException {
		return this.doReceiveBoolean();
	}
	
	public int receiveBytes(byte[] buffer) throws ConnectionException {
		// A single call may return fewer bytes than requested, so a fixed-size transfer needs a
		// loop on the returned count.
		return this.doReceiveBytes(buffer);
	}
	
	public String receiveString() throws ConnectionException {
		return this.doReceiveString();
	}
	
	public long receiveLong() throws ConnectionException {
		return this.doReceiveLong();
	}
	
	public int receiveInt() throws ConnectionException {
		return this.doReceiveInt();
	}
	
	public void flush() throws ConnectionException {
		this.doFlush();
	}
	
	public void close() throws ConnectionException {
		this.doClose();
	}
}
