/*
 * Common base for the server's two listener threads: subclasses fill these shared components and
 * settings, and run accepts clients until stopRun clears isStable.
 */
package server;

import communication.ServerSecureConnectionManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public abstract class Process extends Thread {
	public Updater updater;
	public File folderCapsule;
	public Authenticator authenticator;
	public Verifier verifier;
	public ServerSecureConnectionManager serverSecureConnectionManager;
	public int portServer, maxUsers;
	public AtomicBoolean isStable;
	public Logger logger;
	
	public abstract void run();
	
	public abstract void stopRun();
	
}
