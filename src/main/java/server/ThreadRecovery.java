/*
 * Serves one client connection while the server is in recovery mode. A session must open with
 * LOGIN and then VERIFY_STATE_SERVER, which is answered with ServerState.RECOVERY. After that a
 * loop handles offered space, capsule verification and resumable capsule uploads until LOGOUT
 * arrives or a handler clears isCorrect. The isLogin and isCorrect flags are shared by the
 * handlers and stop the loop. numberCapsules counts CORRECT verifications and is written through
 * Updater when the session ends. A database failure sets the shared isStable flag to false.
 */
package server;

import capsules.CapsuleSpecification;
import capsules.CapsuleState;

import client.Identifier;
import client.Information;
import client.Operation;

import communication.Connection;
import communication.ConnectionException;

import constans.CapsuleConstans;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

class ThreadRecovery extends Thread
{
	private Connection  connection;
  private Authenticator authenticator;
  private Verifier verifier;
  private Recovery recovery;
  private Updater updater;
	private File folderCapsuleTemporary;
	
	/**
	 * Set only by doLogin and null until a login succeeds; every later handler reads the email and
	 * id from it.
	 */
	private Information information;
	/**
	 * Counts verifications answered CORRECT in this session and is stored per email and id when
	 * the session ends.
	 */
	private int         numberCapsules;
	private boolean     isLogin;
  /**
   * Any handler that sees malformed input clears this, which ends the operation loop without a
   * reply.
   */
  private boolean     isCorrect;
 	/**
 	 * Shared with other threads, and set to false when a database operation fails.
 	 */
 	private AtomicBoolean isStable;
	private Logger logger;

	public ThreadRecovery(Connection connection, 
												Authenticator authenticator, 
												Verifier verifier, 
												Recovery recovery, 
												Updater updater,
												File folderCapsuleTemporary, 
												AtomicBoolean isStable,
												Logger logger)
	{
		this.connection = connection;
		this.authenticator = authenticator;
		this.verifier = verifier;
		this.recovery = recovery;
		this.updater = updater;
		this.isStable = isStable;
		this.logger = logger;

		this.numberCapsules = 0;
		this.folderCapsuleTemporary = folderCapsuleTemporary;

		isLogin = false;
		isCorrect = true; 
	}

	@Override
	public void run()
	{
		try
		{
			Operation operation = null;

			// The first object must be LOGIN. Anything else skips every later step and goes
			// straight to closing the connection.
			if((operation = (Operation)connection.receiveObject()).equals(Operation.LOGIN))
			{
			  System.out.println("Operation.LOGIN");
				doLogin();
			}
			else
			{
				isCorrect = false;
			}

			if(isCorrect && isLogin)
			{
				// The second message must ask for the server state; the reply tells the client
				// this server is recovering.
				if(Operation.VERIFY_STATE_SERVER.equals(operation = (Operation)connection.receiveObject()))
				{
				  System.out.println("Operation.VERIFY_STATE_SERVER");
					connection.send(ServerState.RECOVERY);
				}
				else
				{
					isCorrect = false;
				}
			}
		
			while(isCorrect && isLogin)
			{
				operation = (Operation)connection.receiveObject();
				
				// A null operation ends the session in the same way as a protocol error.
				if(operation == null)
				{
					isCorrect = false;
					break;
				}

				switch(operation)
				{
					case SEND_OFFERED_SPACE:
				    System.out.println("Operation.SEND_OFFERED_SPACE");
				    // The offered space arrives as a long right after the operation and is stored
				    // for this client.
				    updater.setOfferedSpace(information.getEmail(), information.getId(), connection.receiveLong());
				  break;
					case VERIFY_STATE_CAPSULE:
				    System.out.println("Operation.VERIFY_STATE_CAPSULE");
				    doVerifyCapsuleState();
				  break;
				  case VERIFY_UPLOAD_CAPSULE:
				    System.out.println("Operation.VERIFY_UPLOAD_CAPSULE");
				    doVerifyCapsuleUpload();
				  break;
				  case UPLOAD_CAPSULE:
				    System.out.println("Operation.UPLOAD_CAPSULE");
					  doUploadCapsule();
					break;
					case LOGOUT:
					  System.out.println("Operation.LOGOUT");
					  doLogout();
					  // Clearing isLogin ends the loop and also skips the block after finally, so
					  // logout and the count update are not run a second time there.
					  isLogin = false;
					  updater.setNumberCapsules(information.getEmail(), information.getId(), numberCapsules);
					break;
					default:
						isCorrect = false;
					break;
				}
			}
		}
		catch(ClassCastException exception)
		{
  		logger.log(Level.WARNING, exception.getMessage());
		}
		catch(ConnectionException exception)
		{
  		logger.log(Level.WARNING, exception.getMessage());
		}
		catch(FileNotFoundException exception)
		{
  		logger.log(Level.WARNING, exception.getMessage());
		}
		catch(IOException exception)
		{
  		logger.log(Level.WARNING, exception.getMessage());
		}
		catch(SQLException exception)
		{
  		// A database error is treated as server-wide and flags the shared state as unstable,
  		// unlike the per-connection errors above.
  		isStable.set(false);
  		logger.log(Level.SEVERE, exception.getMessage());
		}
		finally
		{		 
			// The connection is closed on every path, and a failure while closing is ignored.
			try
			{
				if(connection != null)
				{
					connection.close();
				}
			}
			catch(ConnectionException exception) {}
		}

		// Reached when the session ended while still logged in, after an error or an unknown
		// operation. The count is saved, and logout still runs if saving fails.
		if(isLogin)
		{
			try
			{
				updater.setNumberCapsules(information.getEmail(), information.getId(), numberCapsules);
			}
			catch(SQLException exception) 
			{
	  		logger.log(Level.SEVERE, exception.getMessage());
			}

			doLogout();
		}
	}

	/**
	 * Resumable upload. The client sends a name, the server replies with the bytes already held,
	 * and the client streams the rest until the length known to Recovery is reached. Example:
	 * length 5000 with 2048 bytes held means the server sends 2048 and then reads until the offset
	 * reaches 5000.
	 */
	private void doUploadCapsule() throws FileNotFoundException, IOException, ConnectionException, SQLException
	{
		String nameCapsule = connection.receiveString();

		// Name, email and id are joined so that each client keeps its own partial file for the
		// same capsule.
		File file = new File(folderCapsuleTemporary, nameCapsule + information.getEmail() + information.getId() + CapsuleConstans.CAPSULE_TEMPORARY_EXTENSION);

		// Rejects a missing name or one whose canonical path falls outside the temporary folder,
		// such as a name with ".." segments. The session then ends without a reply.
		if(nameCapsule == null || !isInsideFolder(folderCapsuleTemporary, file))
		{
			isCorrect = false;
			return;
		}

		FileOutputStream fileOutput = null;

		try
		{
			// Append mode makes a resumed upload continue after the bytes already stored.
			fileOutput = new FileOutputStream(file, true);	

			// The existing length is the resume offset, and it is 0 for a new file.
			long offsetCapsule = file.length(); 

			connection.send(offsetCapsule);

			long lengthCapsule = recovery.getCapsuleLength(nameCapsule);

			int numRead = 0;
			byte[] buffer = new byte[1024];

			while(offsetCapsule < lengthCapsule)
			{
				// A negative count makes write throw IndexOutOfBoundsException, which is turned
				// into a ConnectionException below.
				numRead = connection.receiveBytes(buffer);
				fileOutput.write(buffer, 0, numRead);
				offsetCapsule += numRead;
			}

			// The temporary capsule is marked complete only after every byte up to the full length
			// has been written.
			updater.setCapsuleTemporaryComplety(nameCapsule, information.getEmail(), information.getId());

			fileOutput.close();
		}
		catch(FileNotFoundException exception)
		{
			try
			{
				if(fileOutput != null)
				{
					fileOutput.close(); fileOutput = null;
				}
			}
			catch(IOException ignore) {}

			throw new FileNotFoundException();
		}
		catch(ConnectionException exception)
		{
			try
			{
				if(fileOutput != null)
				{
					fileOutput.close(); fileOutput = null;
				}
			}
			catch(IOException ignore) {}

			throw new ConnectionException(exception.getMessage());
		}
		catch(IOException exception)
		{
			try
			{
				if(fileOutput != null)
				{
					fileOutput.close(); fileOutput = null;
				}
			}
			catch(IOException ignore) {}

			throw new IOException(exception);
		}
		catch(SQLException exception)
		{
			try { fileOutput.close(); } catch(IOException ignore) {}
			throw exception;
		}
		catch(IndexOutOfBoundsException exception)
		{
			try
			{
				if(fileOutput != null)
				{
					fileOutput.close(); fileOutput = null;
				}
			}
			catch(IOException ignore) {}

			throw new ConnectionException();
		}
	}

	/**
	 * Compares canonical paths after adding a trailing separator, so a folder /tmp/caps does not
	 * accept /tmp/capsX/file.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();

		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Replies with Recovery's answer for this capsule and client. A null name ends the session
	 * without a reply.
	 */
	private void doVerifyCapsuleUpload() throws ConnectionException, SQLException
	{
		String nameCapsule = connection.receiveString();

		if(nameCapsule != null)
		{
			boolean isUpload = recovery.getRecoveryCapsule(nameCapsule, information.getEmail(), information.getId());

			connection.send(isUpload);
		}
		else
		{
			isCorrect = false;
		}
	}

	/**
	 * Verifier decides the state. Only CORRECT raises the session count, and the state is always
	 * sent back when a specification arrives.
	 */
	private void doVerifyCapsuleState() throws SQLException, ConnectionException, ClassCastException
	{
		CapsuleSpecification capsuleSpecification = (CapsuleSpecification)connection.receiveObject();

		if(capsuleSpecification != null)
		{
			CapsuleState capsuleState = verifier.getCapsuleState(capsuleSpecification);

			if(capsuleState.equals(CapsuleState.CORRECT))
			{
			 numberCapsules++;
			}

			connection.send(capsuleState);
		}
		else
		{
			isCorrect = false;
		}
	}

	private void doLogout()
	{
		authenticator.logoutClient(information.getEmail());
	}

	/**
	 * The identifier must carry both sealed and signed info, otherwise the session ends without a
	 * reply. A rejected login replies false and leaves isLogin false, so the loop never runs.
	 */
	private void doLogin() throws ConnectionException, SQLException, IOException, ClassCastException
	{
		Identifier identifier;

		if((identifier = (Identifier)connection.receiveObject()) == null || 
				identifier.getSealedInfo() == null || identifier.getSignedInfo() == null)
		{
		  isCorrect = false;
		}
		else
		{
			if((information = authenticator.loginClient(identifier)) != null)
			{
				isLogin = true;
			}
			else
			{
				isLogin = false;
			}

			connection.send(isLogin);
		}
	}
}
