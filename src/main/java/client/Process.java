package client;

import communication.ConnectionException;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * <p>Esta classe é abstracta para se poder estender ás classes {@link client.ReplicationProcess}
 * e {@link client.RecoveryProcess}. As quais serão aplicadas consoante o estado de aplicação que decorre no servidor</p>
 * 
 */
public abstract class Process {

    /**
     * Subclasses must set these fields in their constructors; this class does not set them.
     */
    protected RarcServer rarcServer; 				///< conexão proxy ao servidor

    protected Register register; 					///< conjunto de informação de progresso de transferências

    protected Configuration configuration; 			///< configuração do cliente

    /**
     * Can be null when listing the .cap files returns null.
     */
    protected ArrayList<String> capsules; 			///< capsulas existentes no disco do cliente

    protected AtomicBoolean isExecute; 				///< para permitir desligar o thread sem a função stop

    protected Logger logger; 						///< log de informações

    /**
     * <p>Este método é apontado nas classes extendias. Resumindo serve para aplicar o protocolo de acordo a cada uma.</p>
     * @throws ConnectionException quando existe problema de ligação
     * @throws GeneralSecurityException problemas com a mecânica de EnC, DeC ou assinaturas
     */
    abstract protected void execute() throws ConnectionException, GeneralSecurityException;
}
