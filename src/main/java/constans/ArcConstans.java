package constans;

public interface ArcConstans {

	/**
	 * Compressed and compacted arc file extension
	 */
	public static final String ARC_EXTENSION = ".arc.gz";
}
