/*
 * Named link speeds, each mapped to an int that getBandwidth returns; MB_4 holds 4096 and GB_1
 * holds 1024000.
 */
package communication;

public enum BandwidthConnection {
	KB_56(56),
	KB_128(128),
	KB_512(512),
	MB_1(1024),
	MB_2(1024 * 2),
	MB_4(1024 * 4),
	MB_8(1024 * 8),
	MB_10(1024 * 10),
	MB_100(1024 * 100),
	GB_1(1024 * 1000),
	GB_10(1024 * 10000);
	
	private int bandwidth;

	BandwidthConnection(int bandwidth) {
		this.bandwidth = bandwidth;
	}
	
	public int getBandwidth() {
		return this.bandwidth;
	}
}
