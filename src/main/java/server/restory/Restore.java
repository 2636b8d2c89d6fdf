/*
 * Periodically checks the temporary capsules listed in the database and copies valid ones into the
 * capsule folder. start prompts for the database credentials, the signature and cipher passwords,
 * two folders and a sleep interval, then hands control to restore, which repeats its pass until an
 * error or interrupt. Each pass takes every temporary capsule not yet marked restored and decrypts
 * it to a scratch file. It recomputes the signature over all but the last 20 bytes and compares
 * the result with those 20 bytes. On a match the encrypted temporary file is copied into the
 * capsule folder and the capsule is flagged as restored. One ConnectionDB is shared by both
 * database operation objects and is closed when restore ends.
 */
package server.restory;

import capsules.CapsuleTemporarySpecification;

import constans.CapsuleConstans;
import constans.TimeConstans;

import database.ConnectionDB;
import database.DatabaseMysql;
import database.DatabaseOperationsCapsules;
import database.DatabaseOperationsCapsulesTemporary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import security.CipherFile;
import security.CipherFileAES;
import security.Signature;
import security.SignatureSHA1;

public class Restore {

	/**
	 * Shared by both operation objects and closed in restore's finally block, so it must stay open
	 * for every database call.
	 */
	private ConnectionDB connectionDB;
	private DatabaseOperationsCapsulesTemporary dbOpCapsulesTemporary;
	private DatabaseOperationsCapsules dbOpCapsules;

	private Signature signature;
	private CipherFile cipher;

	private File folderCapsule;
	private File folderCapsuleTemp;

	/**
	 * Interval between passes, in milliseconds.
	 */
	private long timeSleep;

	private void start() {
		System.out.println("--Restore--");
		System.out.println();

		Scanner inputKeyboard = new Scanner(System.in);
		// A setup failure is logged and ends Restore.
		try {

			connectionDB = getConnectionDB(inputKeyboard);
			dbOpCapsulesTemporary = new DatabaseOperationsCapsulesTemporary(connectionDB);
			dbOpCapsules = new DatabaseOperationsCapsules(connectionDB);

			signature = getSignatureInput(inputKeyboard);
			cipher = getCipherFile(inputKeyboard);

		} catch (InvalidKeyException ex) {
			Logger.getLogger(Restore.class.getName()).log(Level.SEVERE, null, ex);
			return;
		} catch (GeneralSecurityException ex) {
			Logger.getLogger(Restore.class.getName()).log(Level.SEVERE, null, ex);
			return;
		} catch (UnsupportedEncodingException ex) {
			Logger.getLogger(Restore.class.getName()).log(Level.SEVERE, null, ex);
			return;
		} catch (SQLException ex) {
			Logger.getLogger(Restore.class.getName()).log(Level.SEVERE, null, ex);
			return;
		}

		System.out.print("Insert capsule folder : ");
		folderCapsule = new File(inputKeyboard.next());

		System.out.print("Insert capsule temporary folder : ");
		folderCapsuleTemp = new File(inputKeyboard.next());

		System.out.print("Time sleep(minutes): ");
		// Minutes to milliseconds, e.g. 5 gives 5 * 60000 = 300000; a non-numeric value throws
		// NumberFormatException out of start.
		timeSleep = Long.parseLong(inputKeyboard.next()) * TimeConstans.MINUTE;

		restore();
	}

	private void restore() {

		try {
			do {

				System.out.println("---Start Recovery---");

				// The list is queried twice per pass: the printed count comes from this query,
				// while the loop walks a second query's result.
				int numberCapsulesTemporaryComplety = dbOpCapsulesTemporary.getListCapsuleTemporary().size();
				System.out.println("Number of capsules temporary to process: " + numberCapsulesTemporaryComplety);

				for (CapsuleTemporarySpecification capsuleTemporary : dbOpCapsulesTemporary.getListCapsuleTemporary()) {

					// The restored flag means each capsule is processed only once; an invalid one
					// stays unflagged and is checked again on every pass.
					if (!dbOpCapsules.isCapsuleRestore(capsuleTemporary.getName())) {
						boolean isRestore = restoreCapsule(capsuleTemporary);

						if (isRestore) {
							dbOpCapsules.setCapsuleRestore(capsuleTemporary.getName());
							System.out.println("Valid capsule : " + capsuleTemporary.getName());
						} else {
							System.out.println("Invalid capsule : " + capsuleTemporary.getName());
						}

					}
				}

				System.out.println("---Stop Recovery---");
				System.out.println();

				// The sleep follows every pass; the loop exits only on an SQLException or an
				// interrupt, and either one falls through to closing the connection.
				Thread.sleep(timeSleep);

			} while (true);

		} catch (SQLException ex) {
			Logger.getLogger(Restore.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InterruptedException ex) {
			Logger.getLogger(Restore.class.getName()).log(Level.SEVERE, null, ex);
		} finally {

			if (connectionDB != null) {
				try {
					connectionDB.close();
				} catch (SQLException ex) {
				}
			}
		}

	}

	/**
	 * The stored temporary name joins the capsule name, email and id with the temporary extension,
	 * so it differs for each email or id; the decrypted scratch file uses only the name plus the
	 * extension.
	 */
	private boolean restoreCapsule(CapsuleTemporarySpecification capsuleTemporary) {
		String nameCapsuleTemporary = capsuleTemporary.getName() + capsuleTemporary.getEmail() + capsuleTemporary.getId() + CapsuleConstans.CAPSULE_TEMPORARY_EXTENSION;
		String temporary = capsuleTemporary.getName() + CapsuleConstans.CAPSULE_TEMPORARY_EXTENSION;
		String nameCapsule = capsuleTemporary.getName();

		File capsuleTemp = new File(folderCapsuleTemp, nameCapsuleTemporary);
		File temp = new File(folderCapsuleTemp, temporary);

		boolean isRestore = false;

		try {

			cipher.decrypt(capsuleTemp, temp);
			byte[] signatureArc = getSignature(temp);
			// The check covers the same bytes CapsuleLoader signed before appending the signature;
			// a 1020-byte decrypted file is checked over its first 1000 bytes.
			byte[] newSignatureArc = signature.getSignature(temp, 0, temp.length() - 20);

			if (Arrays.equals(signatureArc, newSignatureArc)) {
				File capsule = new File(folderCapsule, nameCapsule);

				// capsuleTemp is the still-encrypted file, so the capsule folder receives
				// ciphertext, as CapsuleLoader writes it.
				copyFile(capsuleTemp, capsule);
				temp.delete();

				isRestore = true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			temp.delete();
		}

		return isRestore;
	}

	/**
	 * Reads the trailing 20 bytes; for a file shorter than 20 bytes the seek position is negative,
	 * which raises IOException, and that is rethrown without a message.
	 */
	private byte[] getSignature(File file) throws FileNotFoundException, IOException {
                RandomAccessFile accessFile = null;
		try {
			accessFile = new RandomAccessFile(file, "r");
			accessFile.seek(accessFile.length() - 20);

			byte[] sig = new byte[20];

			for (int i = 0; i < 20; i++) {
				sig[i] = accessFile.readByte();
			}
			
                        accessFile.close();
                        accessFile = null;
			
			return sig;
		} catch (IOException e) {
                        
                        try{
                            if(accessFile != null){
                                accessFile.close();
                                accessFile = null;
                            }
                        }catch(IOException e1){
                        }
			
			throw new IOException();
		}
	}

	/**
	 * transferFrom copies the source's full size starting at position 0, and FileOutputStream
	 * first truncates any existing file of the same name; on failure both channels are closed and
	 * a message-less IOException is thrown.
	 */
	private void copyFile(File in, File out) throws FileNotFoundException, IOException {
		FileChannel srcChannel = null;
		FileChannel dstChannel = null;
		try {
			srcChannel = new FileInputStream(in).getChannel();
			dstChannel = new FileOutputStream(out).getChannel();
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

			srcChannel.close();
			srcChannel = null;

			dstChannel.close();
			dstChannel = null;
		} catch (IOException e) {
            
                        try{
                            if(srcChannel != null){
                                srcChannel.close();
                                srcChannel = null;
                            }
                        }catch(IOException e1){
                        }
                        
                        try{
                            if(dstChannel != null){
                                dstChannel.close();
                                dstChannel = null;
                            }
                        }catch(IOException e1){
                        }
			
			throw new IOException();
		}
	}

	private ConnectionDB getConnectionDB(Scanner inputKeyboard) throws SQLException {
		System.out.println("Insert hostname database: ");
		String hostname = inputKeyboard.next();

		System.out.println("Insert username database: ");
		String username = inputKeyboard.next();

		System.out.println("Insert password database: ");
		String password = inputKeyboard.next();

		System.out.println("Insert name database: ");
		String nameDatabase = inputKeyboard.next();

		return new DatabaseMysql(hostname, username, password, nameDatabase).getConnection();
	}

	private Signature getSignatureInput(Scanner inputKeyboard)
			throws InvalidKeyException, GeneralSecurityException, UnsupportedEncodingException {
		System.out.println("Insert password signuture: ");
		// The password is encoded as UTF-8, as in CapsuleLoader, so the same typed password yields
		// the same key bytes.
		return new SignatureSHA1(inputKeyboard.next().getBytes("UTF-8"));
	}

	private CipherFile getCipherFile(Scanner inputKeyboard)
			throws InvalidKeyException, GeneralSecurityException, UnsupportedEncodingException {
		System.out.println("Insert password cipher: ");
		return new CipherFileAES(inputKeyboard.next().getBytes("UTF-8"));
	}

	public static void main(String args[]) {
		new Restore().start();
	}

}
