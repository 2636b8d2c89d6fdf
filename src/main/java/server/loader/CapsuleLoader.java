/*
 * Builds encrypted capsule files from the entries of an arc folder and records each one in a
 * database, driven by console prompts. run reads the database credentials, then a signature
 * password, then a cipher password, and loops on a menu until 0 is chosen or a database error
 * occurs. For each arc not yet known to the database, loadCapsule signs the arc, writes the arc
 * with its signature appended to a temporary file, and encrypts that file into the capsule folder.
 * It then stores the capsule's name, length and Base64 SHA-1 digest. closeResources releases the
 * database operations object and the shared keyboard Scanner.
 */
package server.loader;

import com.Ostermiller.util.Base64;

import constans.CapsuleConstans;

import database.ConnectionDB;
import database.DatabaseMysql;
import database.DatabaseOperationsCapsules;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.sql.SQLException;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import security.CipherFile;
import security.CipherFileAES;
import security.MessageDigestSHA1;
import security.Signature;
import security.SignatureSHA1;

import utils.LogUtils;

public class CapsuleLoader {
	/**
	 * Created at the start of run; every later log call depends on that.
	 */
	private Logger logger;

	private Signature signature;
	private CipherFile cipherFile;
	private MessageDigestSHA1 md;

	/**
	 * One Scanner over System.in serves every prompt; closing it also closes System.in, so that
	 * happens only on exit.
	 */
	private Scanner inputKeyboard;

	private DatabaseOperationsCapsules dbOpCapsules;

	public void run() {
		System.out.println("--CapsuleLoader--");
		System.out.println();

		inputKeyboard = new Scanner(System.in);
		try {

			logger = LogUtils.getLogger("CapsuleLoader", "capsuleLoader.log");
			// Prompt order is fixed here: database credentials, then the signature password, then
			// the cipher password; any setup failure is logged and ends the process with status 1.
			dbOpCapsules = getDatabaseOperationsCapsules(inputKeyboard);
			signature = getSignature(inputKeyboard);
			cipherFile = getCipherFile(inputKeyboard);
			md = new MessageDigestSHA1();
		} catch (InvalidKeyException e) {
			logger.log(Level.SEVERE, e.getMessage());
			System.exit(1);
		} catch (GeneralSecurityException e) {
			logger.log(Level.SEVERE, e.getMessage());
			System.exit(1);
		} catch (UnsupportedEncodingException e) {
			logger.log(Level.SEVERE, e.getMessage());
			System.exit(1);
		} catch (SQLException e) {
			logger.log(Level.SEVERE, e.getMessage());
			System.exit(1);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage());
			System.exit(1);
		}

		do {

			try {
				System.out.println();
				System.out.println("1 - Load Capsules");
				System.out.println("0 - Exit");

				System.out.println("Option: ");
				// next() reads one whitespace-separated token; a non-number raises
				// NumberFormatException, which only redisplays the menu.
				int option = Integer.parseInt(inputKeyboard.next());

				switch (option) {
				case 1:
					menuLoadCapsules();
					break;
				case 0:
					closeResources();
					System.out.println("Exit");
					return;
				default:
					System.out.println("Invalid option");
				}

			} catch (NumberFormatException e) {
				System.out.println("Invalid option");
			} catch (SQLException e) {
				logger.log(Level.SEVERE, e.getMessage());
				// a database error ends the program
				closeResources();
				System.out.println("Exit");
				return;
			}

			System.out.println();

		} while (true);

	}

	/**
	 * Both paths are read as single tokens, so a path containing spaces is split across the two
	 * prompts. An IOException on one arc is reported and the loop moves on, while an SQLException
	 * stops the batch and reaches run, which ends the program.
	 */
	private void menuLoadCapsules() throws SQLException {
		System.out.println("Insert arc folder:  ");
		File arcFolder = new File(inputKeyboard.next());

		System.out.println("Insert capsule folder: ");
		File capsuleFolder = new File(inputKeyboard.next());

		if (!capsuleFolder.exists()) {
			System.out.println("The folder of capsules does not exist");
			return;
		}

		if (!arcFolder.exists()) {
			System.out.println("The folder of arcs does not exist");
			return;
		}

		// listFiles gives null when the path is not a readable directory; a real empty directory
		// yields an empty array and the loop does nothing.
		File[] listArcFiles = arcFolder.listFiles();

		if (listArcFiles == null) {
			System.out.println("The folder of arcs is empty");
			return;
		}

		for (int i = 0; i < listArcFiles.length; i++) {
			try {

				if (loadCapsule(listArcFiles[i], capsuleFolder)) {
					System.out.println("capsule (" + listArcFiles[i] + ") created");
				} else {
					System.out.println("capsule (" + listArcFiles[i] + ") already exists");
				}

			} catch (IOException e) {
				System.out.println("capsule (" + listArcFiles[i] + ") problems to load");
			}
		}

	}

	private DatabaseOperationsCapsules getDatabaseOperationsCapsules(Scanner inputKeyboard) throws SQLException {
		System.out.println("Insert hostname database: ");
		String hostname = inputKeyboard.next();

		System.out.println("Insert username database: ");
		String username = inputKeyboard.next();

		System.out.println("Insert password database: ");
		String password = inputKeyboard.next();

		System.out.println("Insert name database: ");
		String nameDatabase = inputKeyboard.next();

		ConnectionDB connectionDB = null;

		// connectionDB is non-null in the catch only when the connection opened but the operations
		// object failed, so it is closed before the error is rethrown.
		try {
			connectionDB = new DatabaseMysql(hostname, username, password, nameDatabase).getConnection();
			return new DatabaseOperationsCapsules(connectionDB);
		} catch (SQLException e) {

			if (connectionDB != null) {
				try {
					connectionDB.close();
				} catch (SQLException e1) {
				}
			}

			throw new SQLException(e.getMessage());
		}
	}

	private Signature getSignature(Scanner inputKeyboard)
			throws InvalidKeyException, GeneralSecurityException, UnsupportedEncodingException {
		System.out.println("Insert password signuture: ");
		// The password is turned into bytes as UTF-8, independent of the platform charset; Restore
		// builds its key the same way, so both programs need identical passwords.
		return new SignatureSHA1(inputKeyboard.next().getBytes("UTF-8"));
	}

	private CipherFile getCipherFile(Scanner inputKeyboard)
			throws InvalidKeyException, GeneralSecurityException, UnsupportedEncodingException {
		System.out.println("Insert password cipher: ");
		return new CipherFileAES(inputKeyboard.next().getBytes("UTF-8"));
	}

	/**
	 * A database close failure is ignored so that the Scanner is still closed.
	 */
	private void closeResources() {
		try {
			if (dbOpCapsules != null) {
				dbOpCapsules.close();
			}
		} catch (SQLException e) {
		}

		if (inputKeyboard != null) {
			inputKeyboard.close();
		}
	}

	/**
	 * Returns false without touching any file when the database already holds the capsule name,
	 * formed from the arc's file name plus CAPSULE_EXTENSION; returns true once the capsule is
	 * written and registered.
	 */
	private boolean loadCapsule(File arcFile, File folderCapsule) throws IOException, SQLException {
		String nameCapsule = arcFile.getName() + CapsuleConstans.CAPSULE_EXTENSION;

		boolean existsCapsule = dbOpCapsules.existsCapsule(nameCapsule);

		if (!existsCapsule) {

			// The signature covers the original arc only, computed before anything is written.
			byte[] signatureArc = signature.getSignature(arcFile);

			// The temporary file gets a unique name inside the capsule folder, and encryption
			// writes the final capsule beside it.
			File temporary = File.createTempFile(arcFile.getName(), CapsuleConstans.CAPSULE_TEMPORARY_EXTENSION, folderCapsule);
			createCapsuleTemporary(arcFile, temporary, signatureArc);

			File capsule = new File(folderCapsule, nameCapsule);
			cipherFile.encrypt(temporary, capsule);
			// Length and digest describe the encrypted capsule as stored, not the arc.
			byte[] hashCapsule = md.digest(capsule);

			dbOpCapsules.insertCapsule(nameCapsule, capsule.length(), Base64.encodeToString(hashCapsule));

			// The temporary copy is removed only after encryption and the database insert have
			// both completed.
			temporary.delete();

			return true;
		}

		return false;
	}

	/**
	 * Writes the arc bytes followed directly by signatureArc, with no length field; Restore
	 * locates the signature as the file's final 20 bytes.
	 */
	private void createCapsuleTemporary(File arc, File capsule, byte[] signatureArc)
			throws FileNotFoundException, IOException {
		FileInputStream fileInput = null;
		FileOutputStream fileOutput = null;

		try {

			fileInput = new FileInputStream(arc);
			fileOutput = new FileOutputStream(capsule);

			byte[] buffer = new byte[1024];
			int numRead = 0;

			// Copies in 1024-byte chunks until read returns -1, writing only numRead bytes each
			// time; a 2500-byte arc goes out as 1024, 1024 and 452 bytes.
			while ((numRead = fileInput.read(buffer)) >= 0) {
				fileOutput.write(buffer, 0, numRead);
			}

			fileOutput.write(signatureArc);
			fileOutput.flush();

			fileOutput.close();
			fileInput.close();

		} catch (FileNotFoundException e) {

			try {

				if (fileInput != null) {
					fileInput.close();
					fileInput = null;
				}

			} catch (IOException e1) {
			}

			try {

				if (fileOutput != null) {
					fileOutput.close();
					fileOutput = null;
				}

			} catch (IOException e1) {
			}

			throw new FileNotFoundException(e.getMessage());
		} catch (IOException e) {

			try {

				if (fileInput != null) {
					fileInput.close();
					fileInput = null;
				}

			} catch (IOException e1) {
			}

			try {

				if (fileOutput != null) {
					fileOutput.close();
					fileOutput = null;
				}

			} catch (IOException e1) {
			}

			throw new IOException(e);
		}
	}

	public static void main(String[] args) {
		new CapsuleLoader().run();
	}
}
