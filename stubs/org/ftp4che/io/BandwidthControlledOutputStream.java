/*
 * Stand-in for ftp4che's BandwidthControlledOutputStream, which no registry serves: only the members
 * that the communication package calls. Bytes pass straight through, with no buffering, and writes
 * sleep so that the average rate stays under the limit.
 */
package org.ftp4che.io;

import java.io.IOException;
import java.io.OutputStream;

public class BandwidthControlledOutputStream {
	private final OutputStream out;
	private final RateLimit limit;

	/**
	 * @param out stream written
	 * @param maximumBytesPerSecond highest average rate
	 */
	public BandwidthControlledOutputStream(OutputStream out, int maximumBytesPerSecond) {
		this.out = out;
		this.limit = new RateLimit(maximumBytesPerSecond);
	}

	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		out.write(buffer, offset, length);
		limit.pass(length);
	}

	public void close() throws IOException {
		out.close();
	}
}
