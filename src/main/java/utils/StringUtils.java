package utils;

import java.util.Random;

public final class StringUtils {

	/**
	 * Return only the prefix of string
	 * @return prefix of the string
	 */
	public static final String getPrefix(String text){
		// Splits on a literal dot; a name without dots is returned whole, and ".txt" returns an
		// empty string.
		String[] subTexto = text.split("\\.");
		return subTexto[0];
	}//getPrefix...
	
	/**
	 * Return a random string
	 * @return string random
	 */
	public static final String getRandom() {
		 Random random = new Random();
		 StringBuffer rString = new StringBuffer();
		 // Math.abs(Integer.MIN_VALUE) stays negative, so a minus sign can appear in the result.
		 rString.append(Math.abs(random.nextInt()));
		 rString.append(Math.abs(random.nextInt()));
		 rString.append(Math.abs(random.nextInt()));

		 return rString.toString();
	}//getRandom...
	

}//class ...
