package utils;

public class SynchronizedUtils{

	private static volatile Boolean instance;

	/**
	 * Do synchronization
	 */
	private synchronized static void doSync(){
		if (instance == null){
			instance = new Boolean(true);
		}
	}//doSync ...

	/**
	 * Return the instance
	 * @return The existing instance or a new Boolean instance
	 */
	public final static Boolean getAccessSynch(){
		// The unlocked null check skips locking after the first call; doSync checks again under
		// the lock so only one instance is created.
		if (instance == null) doSync();
		return instance;
	}//getAccessSynch ...

}//class ...
