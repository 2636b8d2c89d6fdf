/*
 * Serves one client connection while the server is in replication mode. After LOGIN and
 * VERIFY_STATE_SERVER, which is answered with ServerState.REPLICATION, a loop handles offered
 * space, requests for capsules to replicate, state checks and capsule downloads. It runs until
 * LOGOUT or until a handler clears isCorrect. Each session may hand out at most maxReplication
 * capsule specifications. The finally block closes the connection and, for any logged-in session,
 * logs out and stores the count of CORRECT verifications. A database error inside the session sets
 * the shared isStable flag to false.
 */
package server;

import capsules.CapsuleSpecification;
import capsules.CapsuleState;

import client.Identifier;
import client.Information;
import client.Operation;

import communication.Connection;
import communication.ConnectionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

class ThreadReplication extends Thread
{
	private Connection   connection;
  private Authenticator authenticator;
  private Replicator    replicator;
  private Updater       updater;
  private Verifier verifier;
	private File          folderCapsule;
 	private AtomicBoolean isStable;
	private Logger logger;
	                                
	/**
	 * This is non-null only after a successful login, and the finally block uses that to decide
	 * whether to run logout and store the count.
	 */
	private Information   information;
	private int           numberCapsules;
	/**
	 * Remaining number of specifications this session may still receive; doAskCapsuleSpecification
	 * counts it down.
	 */
	private int           maxReplication;
	                               
	private boolean       isLogin;
  private boolean       isCorrect;

	public ThreadReplication(Connection connection, 
													Authenticator authenticator, 
													Replicator replicator,
													Verifier verifier,
													Updater updater, 
													File folderCapsule, 
													AtomicBoolean isStable,
													Logger logger,
													int maxReplication)
	{
		this.connection = connection;
		this.authenticator = authenticator;
		this.replicator = replicator;
		this.verifier = verifier;
		this.updater = updater;
	  this.folderCapsule = folderCapsule;
  	this.isStable = isStable;
  	this.logger = logger;
  	                            
  	this.isLogin = false;
  	this.isCorrect = true;              
  	this.numberCapsules = 0;                        
		this.maxReplication = maxReplication;
	}

	@Override
	public void run()
	{
		try
		{
			Operation operation;

			// The first object must be LOGIN; anything else goes straight to cleanup.
			if((operation = (Operation)connection.receiveObject()).equals(Operation.LOGIN))
			{
				doLogin();
			}
			else
			{
				isCorrect = false;
			}

			if(isCorrect && isLogin)
			{
				// The second message must ask for the state; the reply tells the client this
				// server replicates.
				if((operation = (Operation)connection.receiveObject()).equals(Operation.VERIFY_STATE_SERVER))
				{
					connection.send(ServerState.REPLICATION);

	  			System.out.println("Operation.VERIFY_STATE_SERVER(" + information.getEmail() + ")");
				}
				else
				{
					isCorrect = false;
				}
			}

			while(isCorrect && isLogin)
			{
				operation = (Operation)connection.receiveObject();

				switch(operation)
				{
					case SEND_OFFERED_SPACE:
	          
	          System.out.println("Operation.SEND_OFFERED_SPACE(" + information.getEmail() + ")");

		    		doOfferedSpace();
					break;
					case ASK_CAPSULE_SPECIFICATION:
	          
	          System.out.println("Operation.ASK_CAPSULE_SPECIFICATION(" + information.getEmail() + ")");

		    		doAskCapsuleSpecification();
					break;
					case VERIFY_STATE_CAPSULE:
	          
	          System.out.println("Operation.VERIFY_STATE_CAPSULE(" + information.getEmail() + ")");

		    		doVerifyCapsuleState();
					break;
					case DOWNLOAD_CAPSULE:
	          
	          System.out.println("Operation.DOWNLOAD_CAPSULE(" + information.getEmail() + ")");

						doDownloadCapsule();
					break;
					case LOGOUT:
	          
	          System.out.println("Operation.LOGOUT(" + information.getEmail() + ")");

						doLogout();
						// Ending the loop here leaves logout and the count update to the finally
						// block.
						isLogin = false;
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
  		// Database errors mark the whole server unstable, while connection and file errors only
  		// end this session.
  		isStable.set(false);
  		logger.log(Level.SEVERE, exception.getMessage());
		}
		finally
		{		
		  try
		  {
		  	if(connection != null)
		  	{
          if(information != null)
          {
            System.out.println("closeConnection(" + information.getEmail() + ")");
          }

		  		connection.close();
		  		connection = null;
		  	}
		  }
			catch(ConnectionException ignore) {}

			try
			{
				// Runs whenever login succeeded, including after an error mid-session. A database
				// failure here is only logged as a warning and isStable is not changed.
				if(information != null)
				{
					doLogout();

	        System.out.println("doLogout(" + information.getEmail() + ")");

					updateNumberCapsulesIdentifier();

	        System.out.println("updateNumberCapsulesIdentifier(" + information.getEmail() + ")");
				}
			}
			catch(SQLException exception)
			{
	  		logger.log(Level.WARNING, exception.getMessage());
			}
		}
	}


	/**
	 * Reads a name and an offset and sends the file's bytes from that offset to its end in chunks
	 * of up to 1024, then flushes. Example: with 3000 bytes and offset 1000, it sends chunks of
	 * 1024 and 976.
	 */
	private void doDownloadCapsule() throws IOException, ConnectionException, ClassCastException
	{
		String name = connection.receiveString();
		long offset = connection.receiveLong();

		// An empty or null name, a negative offset, or a path resolving outside the capsule folder
		// ends the session without any data sent.
		if(name == null || name.isEmpty() || offset < 0 || !isInsideFolder(folderCapsule, new File(folderCapsule, name)))
		{
			isCorrect = false;
		}
		else
		{
			RandomAccessFile file = null;
			
	  		byte[] buffer = new byte[1024];
			
			int numRead = 0;

			try
			{
				// Opened read-only; a missing file raises FileNotFoundException, which is rethrown
				// below.
				file = new RandomAccessFile(new File(folderCapsule, name), "r");
		    
				file.seek(offset);
				
	  			// read returns -1 at the end of the file, so an offset at or past the end sends no
	  			// bytes.
	  			while((numRead = file.read(buffer)) != -1)
		  		{  			
		  			connection.send(buffer, 0, numRead);
		  		}

		  		connection.flush();

		  		file.close();
		  	}
			catch(FileNotFoundException exception)
			{
				try
				{
					if(file != null)
					{
						file.close();
					}
				}
				catch(IOException ignore) {}

				throw new FileNotFoundException();
			}
   		catch(IOException exception)
   		{
			try
			{
				if(file != null)
				{
					file.close();
				}
			}
			catch(IOException ignore) {}
			throw new IOException();
			}
		 	catch(ConnectionException exception)
		  {
			try
			{
				if(file != null)
				{
					file.close();
				}
			}
			catch(IOException ignore) {}
				throw new ConnectionException();
			}
		}
	}

	/**
	 * A trailing separator is added before the prefix test, so a sibling folder whose name starts
	 * with the same text is not accepted.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();

		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * The offered space arrives as a long right after the operation and is stored under this
	 * client's email and id.
	 */
	private void doOfferedSpace() throws SQLException, ConnectionException, ClassCastException
	{
		long offeredSpace = connection.receiveLong();

		updater.setOfferedSpace(information.getEmail(), information.getId(), offeredSpace);
	}

	/**
	 * Only CORRECT raises the count that is stored at the end of the session; a null specification
	 * ends the session.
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

	/**
	 * Sends null once the budget is used up. With maxReplication 2, the first two requests get
	 * Replicator's specifications and the third gets null.
	 */
	private void doAskCapsuleSpecification() throws SQLException, ConnectionException
	{
		CapsuleSpecification capsuleSpecification = null;    

		if(maxReplication > 0)
		{
			capsuleSpecification = replicator.getCapsuleSpecification();
			--maxReplication;
		}

		connection.send(capsuleSpecification);
	}

	private void doLogout()
	{	
		authenticator.logoutClient(information.getEmail());
	}

	private void updateNumberCapsulesIdentifier() throws SQLException
	{
		updater.setNumberCapsules(information.getEmail(), information.getId(), numberCapsules);
	}

	/**
	 * Both sealed and signed info are required before the authenticator is asked. The boolean
	 * reply is sent only when the identifier is well formed.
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
