/*
 * Part of the stand-in for ftp4che's bandwidth-controlled streams: counts the bytes that pass and
 * sleeps while the average rate since the first byte is over the limit.
 */
package org.ftp4che.io;

import java.io.IOException;
import java.io.InterruptedIOException;

class RateLimit {
	private final int maximumBytesPerSecond;
	private long start = -1;
	private long bytes;

	RateLimit(int maximumBytesPerSecond) {
		this.maximumBytesPerSecond = maximumBytesPerSecond;
	}

	void pass(int count) throws IOException {
		if (count <= 0 || maximumBytesPerSecond <= 0) {
			return;
		}
		long now = System.currentTimeMillis();
		if (start < 0) {
			start = now;
		}
		bytes += count;
		long wait = bytes * 1000 / maximumBytesPerSecond - (now - start);
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException(e.getMessage());
			}
		}
	}
}
