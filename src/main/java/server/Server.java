/*
 * Starts the rArc server from a properties file. loadConfiguration reads the settings, builds the
 * logger, ciphers, signature and MySQL database, and creates a ReplicationManager or a
 * RecuperationManager according to the ServerState value. run then starts that thread and shows a
 * console menu whose option 0 stops it.
 */
package server;

import database.Database;
import database.DatabaseMysql;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import security.CipherFile;
import security.CipherFileAES;
import security.SealedObj;
import security.SealedObjAES;
import security.Signature;
import security.SignatureSHA1;

import utils.LogUtils;

public class Server {

	private String filename;
	private Scanner inputKeyboard;
	private Process process;
	
	
	public Server(String filename) {
		this.filename = filename;
	}
	

	public void run() {
		loadConfiguration();
		startProcess();
		mainMenu();
	}
	
	
	private void loadConfiguration() {
		Logger logger = null;
		SealedObj sealedObj = null;
		Properties properties = null; 
		File folderCapsule = null;
		Signature signature = null;
		CipherFile cipher = null;
		ServerState serverState = null;
		Database database = null;
		int portServer = 0, maxUsers = 0, maxReplication = 0;

		try {
			// The logger is created first so the catch blocks below can log failures in every
			// later step.
			logger = LogUtils.getLogger("rArcServer", "rArcServer.log");
			
			properties = new Properties();
			// For a missing key, getProperty returns null, so the later getBytes, File, valueOf or
			// parseInt call fails, and the catch blocks below handle that failure.
			properties.load(new FileReader(filename));
			
			folderCapsule = new File(properties.getProperty("FolderCapsule"));
			System.out.println("FolderCapsule: " + properties.getProperty("FolderCapsule"));
			
			// The same PassCipher bytes, encoded as UTF-8, key both the sealed-object cipher and
			// the file cipher; secrets are printed only as masked text.
			sealedObj = new SealedObjAES(properties.getProperty("PassCipher").getBytes("UTF-8"));
			cipher = new CipherFileAES(properties.getProperty("PassCipher").getBytes("UTF-8"));
			System.out.println("PassCipher: ********");
			
			signature = new SignatureSHA1(properties.getProperty("PassSignature").getBytes("UTF-8")); 
			System.out.println("PassSignature: ********");
			
			// valueOf needs the exact constant name, such as REPLICATION; any other text throws
			// IllegalArgumentException, which the final catch handles.
			serverState = ServerState.valueOf(properties.getProperty("ServerState"));
			System.out.println("ServerState: " + properties.getProperty("ServerState"));
			
			portServer = Integer.parseInt(properties.getProperty("ServerPort"));
			System.out.println("ServerPort: " + properties.getProperty("ServerPort"));
			
			maxReplication = Integer.parseInt(properties.getProperty("MaxReplication"));
			System.out.println("MaxReplication: " + properties.getProperty("MaxReplication"));
			
			database = new DatabaseMysql(properties.getProperty("DatabaseHost"), properties.getProperty("DatabaseUser"),
										 properties.getProperty("DatabasePass"), properties.getProperty("DatabaseName"));
			System.out.println("DatabaseHost: " + properties.getProperty("DatabaseHost"));
			System.out.println("DatabaseUser: " + properties.getProperty("DatabaseUser"));
			System.out.println("DatabasePass: ********");
			System.out.println("DatabaseName: " + properties.getProperty("DatabaseName"));
			
			maxUsers = Integer.parseInt(properties.getProperty("MaxClients"));
			System.out.println("MaxClients: " + properties.getProperty("MaxClients"));
			
			System.out.println("Configuration loaded");
			
			// FolderCapsuleTemporary is read only in the RECOVERY branch, so a replication
			// configuration may leave it out.
			if (serverState.equals(ServerState.REPLICATION))
				process = new ReplicationManager(database, signature, sealedObj, portServer, maxUsers, folderCapsule, logger, maxReplication);
			else
				if (serverState.equals(ServerState.RECOVERY)) {
					File folderCapsuleTemporary = new File(properties.getProperty("FolderCapsuleTemporary"));
					System.out.println("FolderCapsuleTemporary: " + properties.getProperty("FolderCapsuleTemporary"));
					process = new RecuperationManager(database, signature, sealedObj, cipher,portServer, maxUsers, folderCapsule, folderCapsuleTemporary, logger);
				}
		} 
		catch(InvalidKeyException e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, e.getMessage());
			System.exit(1);	
		} 
		catch (GeneralSecurityException e) {	
			e.printStackTrace();
			logger.log(Level.SEVERE, e.getMessage());
			System.exit(1);	
		} 
		catch (IOException e) {		
			e.printStackTrace();
			logger.log(Level.SEVERE, e.getMessage());
			System.exit(1);	
		} 
		catch (NumberFormatException e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, e.getMessage());
			System.exit(1);	
		}
		catch (SQLException e) {		
			e.printStackTrace();
			logger.log(Level.SEVERE, e.getMessage());
			System.exit(1);	
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
			System.exit(1);	
		}
	}
	
	
	private void startProcess() {
		process.start();
	}
	
	
	private void mainMenu() {
		// The menu appears only if the process thread is still alive right after starting; if it
		// has already ended, run returns without reading any input.
		boolean isRun = process.isAlive();
		int option;

		if (isRun) {
			System.out.println("rArc server is running...");
			inputKeyboard = new Scanner(System.in);
		}
		
		while (isRun) {
			try {
				System.out.println();
				System.out.println("0 - Stop");
				System.out.println("Option: ");
			
				// Input is read one token at a time; a non-number prints Invalid option and the
				// menu repeats.
				option = Integer.parseInt(inputKeyboard.next());
				if (option == 0) {
					// After option 0 the menu returns at once and the stopping is left to the
					// thread; for ReplicationManager this ends the JVM.
					if(process.isAlive())
						process.stopRun();
					return;
				}
				else 
					System.out.println("Invalid option");
			} 
			catch (NumberFormatException e) {
				System.out.println("Invalid option");
			}
			System.out.println();
		}
	}
	
	
	public static void main(String[] args) {
		// Exactly one argument, the configuration file path, is required; otherwise only the usage
		// line is printed.
		if (args.length != 1) 
			System.out.println("Sintaxe: java Server <configuration filename>");
		else {
			new Server(args[0]).run();
		}
	}
}
