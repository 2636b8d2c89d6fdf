/*
 * Decides whether a client may recover a named capsule, using the capsule table and a per-client
 * table of temporary capsules. Once a capsule is marked restored, it removes that client's
 * temporary record and file.
 */
package server;

import constans.CapsuleConstans;

import database.DatabaseOperationsCapsules;
import database.DatabaseOperationsCapsulesTemporary;

import java.io.File;
import java.sql.SQLException;

public class Recovery {
	private DatabaseOperationsCapsulesTemporary dbOpCapsulesTemporary;
	private DatabaseOperationsCapsules dbOpCapsules;
	private File folderCapsuleTemporary;
	
	public Recovery(DatabaseOperationsCapsulesTemporary dbOpCapsulesTemporary, DatabaseOperationsCapsules dbOpCapsules, File folderCapsuleTemporary) throws SQLException{
		this.dbOpCapsulesTemporary = dbOpCapsulesTemporary;
		this.dbOpCapsules = dbOpCapsules; 
		this.folderCapsuleTemporary = folderCapsuleTemporary;
	}
	
	/**
	 * Returns true when the capsule exists, is not restored, and either has no temporary record
	 * for this client (one is then inserted) or has an incomplete one. Returns false for a missing
	 * capsule or a complete temporary record. For a restored capsule it also returns false, after
	 * deleting any leftover temporary record and file.
	 */
	public boolean getRecoveryCapsule(String nameCapsule, String email, int id) throws SQLException {
		if (dbOpCapsules.existsCapsule(nameCapsule)) {
			if (!dbOpCapsules.isCapsuleRestore(nameCapsule)) {
				if (!dbOpCapsulesTemporary.existsCapsuleTemporay(nameCapsule, email, id)) { 							
					dbOpCapsulesTemporary.insertCapsuleTemporay(nameCapsule, email, id);
					return true;
				}
				else {
					if (dbOpCapsulesTemporary.isCompleteCapsuleTemporay(nameCapsule, email, id))
					{
						System.out.println("dbOpCapsulesTemporary.isCompleteCapsuleTemporay :   "+false);
						return false;
					}
					else {
						System.out.println("dbOpCapsulesTemporary.isCompleteCapsuleTemporay :   "+true);
						return true;//capsula nao esta completa
					}
				}
			}
			else {
				if (dbOpCapsulesTemporary.existsCapsuleTemporay(nameCapsule, email, id)) {
					dbOpCapsulesTemporary.deleteCapsuleTemporary(nameCapsule, email, id);			
					
					deleteCapsuleTemporaryFile(nameCapsule, email, id);
				}					
			}	
		}
		return false;
	}

	public long getCapsuleLength(String nameCapsule) throws SQLException {
		return dbOpCapsules.getLengthCapsule(nameCapsule);
	}

	
	public void close() throws SQLException {
		if (dbOpCapsulesTemporary != null) { 
			dbOpCapsulesTemporary.close();
			dbOpCapsulesTemporary = null;
		}
		
		if (dbOpCapsules != null) { 
			dbOpCapsules.close();
			dbOpCapsules = null;
		}	
	}

	
	/**
	 * The name joins capsule name, email and id with the temporary extension. Deletion is skipped
	 * when File.getName differs from that name, that is when the name holds a path separator, so
	 * only a file directly inside the temporary folder is removed.
	 */
	private void deleteCapsuleTemporaryFile(String nameCapsule, String email, int id) {
		String fileName = nameCapsule + email + id + CapsuleConstans.CAPSULE_TEMPORARY_EXTENSION;
		if (!fileName.equals(new File(fileName).getName()))
			return;
		File file = new File(folderCapsuleTemporary, fileName);
		file.delete();
	}
}
