/*
 * Durations counted in milliseconds, as SECOND = 1000 shows; DAY is 86400000.
 */
package constans;

public interface TimeConstans 
{
	public static final long SECOND = 1000;
	public static final long MINUTE = SECOND*60;
	public static final long HOUR = MINUTE*60;
	public static final long DAY = HOUR*24;	
}
