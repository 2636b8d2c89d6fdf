/*
 * Stand-in for ftp4che's BandwidthControlledInputStream, which no registry serves: only the members
 * that the communication package calls. Bytes pass straight through, with no buffering and no
 * read-ahead, and reads sleep so that the average rate stays under the limit.
 */
package org.ftp4che.io;

import java.io.IOException;
import java.io.InputStream;

public class BandwidthControlledInputStream {
	private final InputStream in;
	private final RateLimit limit;

	/**
	 * @param in stream read
	 * @param maximumBytesPerSecond highest average rate
	 */
	public BandwidthControlledInputStream(InputStream in, int maximumBytesPerSecond) {
		this.in = in;
		this.limit = new RateLimit(maximumBytesPerSecond);
	}

	public int read(byte[] buffer) throws IOException {
		int numRead = in.read(buffer);
		limit.pass(numRead);
		return numRead;
	}

	public void close() throws IOException {
		in.close();
	}
}
