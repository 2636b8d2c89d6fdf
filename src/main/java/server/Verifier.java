/*
 * Checks a client's capsule specification against the stored one and reports its state, or whether
 * a temporary capsule has reached the stored length. Both queries and close share one lock, so
 * database reads through one Verifier run one at a time.
 */
package server;

import capsules.CapsuleSpecification;
import capsules.CapsuleState;

import database.DatabaseOperationsCapsules;

import java.sql.SQLException;
import java.util.Arrays;

public class Verifier
{
  private DatabaseOperationsCapsules dbOpCapsules;
	private Boolean accessSynchronized;						

	public Verifier(DatabaseOperationsCapsules dbOpCapsules)
	{
		this.dbOpCapsules = dbOpCapsules;

		accessSynchronized = new Boolean(true);
	}

	/**
	 * CORRECT needs a stored specification, equal lengths, an offset equal to the length and equal
	 * hashes. INCOMPLETE needs equal lengths and an offset from 0 up to but not including the
	 * length. Everything else is INCORRECT. Example: for a stored length of 4096, offset 4096 with
	 * a matching hash is CORRECT, 1000 is INCOMPLETE, and 5000 is INCORRECT.
	 */
	public CapsuleState getCapsuleState(CapsuleSpecification capsuleSpec) throws SQLException
	{
		synchronized(accessSynchronized)
		{

			CapsuleSpecification capsuleSpecification = dbOpCapsules.getCapsuleSpecification(capsuleSpec.getName());

			if(capsuleSpecification != null && capsuleSpec.getLength() == capsuleSpecification.getLength())
			{	
				if(capsuleSpec.getOffset() == capsuleSpecification.getLength())
				{		
					if(Arrays.equals(capsuleSpec.getHash(), capsuleSpecification.getHash()))
					{
						return CapsuleState.CORRECT;
					}
				}
				else if(capsuleSpec.getOffset() < capsuleSpecification.getLength() && capsuleSpec.getOffset() >= 0)
				{
					return CapsuleState.INCOMPLETE;
				}
			}

			return CapsuleState.INCORRECT;
		}
	}

	
	/**
	 * Returns true once the offset reaches or passes the stored length of the named capsule.
	 */
	public boolean isCapsuleTemporaryComplete(String nameCapsule, String nameCapsuleTemporary, long offsetCapsuleTemporary) throws SQLException
	{
		synchronized(accessSynchronized)
		{
			long lengthCapsule = dbOpCapsules.getLengthCapsule(nameCapsule);

			if(offsetCapsuleTemporary >= lengthCapsule)
			{
				return true;
			}

			return false;
		}
	}
	
	/**
	 * Takes the same lock, so it cannot close while a query is running.
	 */
	public void close() throws SQLException
	{
		synchronized(accessSynchronized)
		{
			if(dbOpCapsules !=  null)
			{
				dbOpCapsules.close();
			}
		}
	}
}
