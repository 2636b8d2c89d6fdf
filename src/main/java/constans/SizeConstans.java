/*
 * Byte multiples in powers of 1024; PByte is 2^50 = 1125899906842624, well inside long range.
 */
package constans;

public interface SizeConstans 
{
	public static final long KByte = 1024;
	public static final long MByte = KByte*1024;
	public static final long GByte = MByte*1024;
	public static final long TByte = GByte*1024;
	public static final long PByte = TByte*1024;
}
