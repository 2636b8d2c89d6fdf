/*
 * Checked failure of the connection classes; it keeps only the underlying message, not the cause.
 */
package communication;

public class ConnectionException extends Exception {
	private static final long serialVersionUID = -4887555412745087316L;

	public ConnectionException() {
	}
	
	public ConnectionException(String msg) {
		super(msg);
	}
}
