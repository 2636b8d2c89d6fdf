package client;

import communication.ConnectionException;

import constans.CapsuleConstans;
import constans.ConfigurationConstans;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import utils.MachineUtils;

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

    /**
     * <p>Carrega todas as capsulas armazenadas no sistema.</p>
     */
    protected void loadCapsules() {
        String filesnames[] = MachineUtils.getFilesNames(".", CapsuleConstans.CAPSULE_EXTENSION);
        if(filesnames!=null)
        {
            capsules = new ArrayList<>();
            for (int i = 0; i < filesnames.length; i++) {
                capsules.add(filesnames[i]);
            }
        }
        else
        {
            capsules = null;
        }
    }    

    /**
     * <p>Reconstrói os registos existentes perdendo a informação de capsulas
     * onde estas não existam no sistema.</p>
     */
    protected void synchronizedRegister() {
        //Carregar registos
        try {
            // Created before load so a failed load still leaves an empty, usable register.
            register = new Register();
            register.load(ConfigurationConstans.REGISTER_FILENAME);
        } catch (IOException e) {
            logger.log(Level.WARNING, e.getMessage());
        }

        //Sincronizar com listas de capsulas
        Register registerTemp = new Register();

        if (capsules != null) { //if exists capsules
            for (int i = 0; i < capsules.size(); i++) {
                try {
                    long offset;

                    // Missing or invalid entries come back as 0 from getOffset, and negative
                    // values are also set to 0 here.
                    if ((offset = register.getOffset(capsules.get(i))) < 0) {
                        offset = 0;
                    }

                    registerTemp.insert(capsules.get(i), offset);

                } catch (NumberFormatException e) {
                    registerTemp.insert(capsules.get(i), 0L);
                }
            }
        }
        // Swapping in the new register removes entries for capsules no longer on disk; nothing
        // here saves it to the "register" file.
        register = registerTemp;
    }
}
