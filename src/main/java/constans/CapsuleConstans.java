/*
 * File suffixes and the fixed capsule size, 100 MByte = 104857600 bytes.
 */
package constans;

public interface CapsuleConstans 
{
	public static final String CAPSULE_EXTENSION = ".cap";
	public static final String CAPSULE_TEMPORARY_EXTENSION = ".tmp";
	
	public static final long CAPSULE_LENGTH = 100*SizeConstans.MByte;
}
