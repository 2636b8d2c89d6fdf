/*
 * Selects which manager the server builds: the replication or the recovery listener.
 */
package server;

public enum ServerState {
	REPLICATION,
	RECOVERY,	
}
