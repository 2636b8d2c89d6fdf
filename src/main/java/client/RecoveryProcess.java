package client;

import capsules.CapsuleSpecification;
import capsules.CapsuleState;

import communication.ConnectionException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import utils.MachineUtils;

/**
 * <p>Esta classe é um caso particular de Process.</p>
 * <p>Serve para que o Client possa entre em contacto com o servidor e recuperar capsulas. A recuperação das capsulas será aplicada caso estas estejam corrompidas, ou incompletas.</p>
 * 
 */
public class RecoveryProcess extends Process {

    /**
     * <p>Indica o estado de Recovery ao cliente para poder recuperar capsulas.</p>
     * @param rarcServer conexão proxy ao servidor
     * @param configuration configuração do cliente
     * @param logger log de informações
     * @param isExecute para permitir desligar o thread sem a função stop*/
    public RecoveryProcess(RarcServer rarcServer, Configuration configuration, Logger logger, AtomicBoolean isExecute) {
        this.rarcServer = rarcServer;

        this.configuration = configuration;

        this.isExecute = isExecute;

        this.logger = logger;
    }

    /**
     * <p>Este método executa o rARC processo no modo Recovery. Este protocolo é capaz de identificar três estados distintos das capsulas do disco.
     * De maneira a apagar ou reconstruir capsulas.</p>
     * @throws ConnectionException varias situações: cancelamento de conexão por parte do servidor; instanciamento de flags inválidas na conexão...
     * @throws GeneralSecurityException error ao desencriptar mensagem encriptada
     */
    @Override
    public void execute() throws ConnectionException, GeneralSecurityException {
        // Load capsules
        loadCapsules();
        // loadCapsules can leave capsules null, which counts as no capsules.
        logger.log(Level.INFO, "Load capsules: " + (capsules == null ? 0 : capsules.size()) + " capsules");
        // Load register and create new with actual capsules (before start comunication)
        synchronizedRegister();
        logger.log(Level.INFO, "Synchronized Register");
        //Send Offset space
        rarcServer.sendOfferedSpace(configuration.getOfferSpace());
        logger.log(Level.INFO, "SEND: Offered Space(" + configuration.getOfferSpace() + " bytes)");

        if (capsules != null) {

            for (String capsule : capsules) {

                // Checked before each capsule so stopRun stops the loop between capsules.
                if (isExecute.get()) {


                    try {
                        long length = MachineUtils.getFileLength(".",capsule);

                        byte [] hash = MachineUtils.getHashFile(".",capsule);

                        // The register offset sent is the same one synchronizedRegister reset to 0
                        // when missing or negative.
                        CapsuleSpecification capsuleSpecification = new CapsuleSpecification(capsule,length, hash,register.getOffset(capsule));

                        CapsuleState capsuleState = rarcServer.getCapsuleState(capsuleSpecification);

                        // INCORRECT deletes the local copy; INCOMPLETE is left alone; CORRECT and
                        // UNKNOWN both go to the upload branch.
                        if(capsuleState.equals(CapsuleState.INCORRECT))
                        {
                            MachineUtils.deleteFile(".", capsule);
                            logger.log(Level.INFO, "State [" + capsuleSpecification.getName() + "] -> Delete("+capsuleState+")" );
                        }
                        else if(capsuleState.equals(CapsuleState.INCOMPLETE)) //se não faz nada, poderá dar problemas com os registos!
                        {
                            //Nada se faz apenas acrescentaremos ao REG e recuperaremos mais tarde...
                            //É uma boa maneira se houver problemas com a ligação, para que não seja necessário fazer download do ficheiro novamente
                            //ficar-se-ia por recuperar a ultima captura de informação
                            logger.log(Level.INFO, "State [" + capsuleSpecification.getName() + "] -> Do nothing("+capsuleState+")" );
                        } 
                        else {
                            logger.log(Level.INFO, "State [" + capsuleSpecification.getName() + "] -> Upload("+capsuleState+")" );
                            if(rarcServer.verifyUploadCapsule(capsuleSpecification.getName())) {
                                long offsetCapsule = rarcServer.uploadCapsule(capsuleSpecification.getName());
                                logger.log(Level.INFO, "Recovery->offsetCapsule:"+offsetCapsule);
                                doUpload(capsuleSpecification.getName(), offsetCapsule);
                            } else {
                                logger.log(Level.INFO, "Not Recovery" );
                            }
                        }

                    } catch (IOException ex) {
                        // A file error on one capsule is logged and the loop continues with the
                        // next capsule.
                        logger.log(Level.WARNING, ex.getMessage());
                    }

                } else {
                    //Acabar ciclo
                    break;
                }
            }
        }
    }

    /**
     * <p>Fazer Upload de uma capsula</p>
     * @param capsule nome da capsula
     * @param offset posição diferencial do ponteiro até ao início do ficheiro
     * @throws ConnectionException varias situações: cancelamento de conexão por parte do servidor; instanciamento de flags inválidas na conexão...
     * @throws FileNotFoundException diretoria não encontrada
     * @throws IOException leitura/escrita inválida
     */
    private void doUpload(String capsule, long offset) throws ConnectionException, FileNotFoundException, IOException {

        RandomAccessFile capsuleStream = null;

        try {
            capsuleStream = new RandomAccessFile(capsule, "r");
            // Seeking to the server's offset means only the missing tail is sent.
            capsuleStream.seek(offset);

            int numRead = 0;
            byte[] buffer = new byte[1024];

            // Ends at end of file (read returns -1) or when stopRun clears the flag, which can
            // leave the upload partial.
            while ((numRead = capsuleStream.read(buffer, 0, buffer.length)) > 0 && isExecute.get()) {
                rarcServer.sendCapsuleBytes(buffer, 0, numRead);
            }

            capsuleStream.close();
        } catch (FileNotFoundException e) {
            try {
                if (capsuleStream != null) {
                    capsuleStream.close();
                    capsuleStream = null;
                }
            } catch (IOException e3) {
            }
            throw new FileNotFoundException(e.getMessage());
        } catch (ConnectionException e) {
            try {
                if (capsuleStream != null) {
                    capsuleStream.close();
                    capsuleStream = null;
                }
            } catch (IOException e3) {
            }
            throw new ConnectionException(e.getMessage());
        } catch (IOException e) {
            try {
                if (capsuleStream != null) {
                    capsuleStream.close();
                    capsuleStream = null;
                }
            } catch (IOException e3) {
            }
            throw new IOException();
        } catch (IndexOutOfBoundsException e) {
            try {
                if (capsuleStream != null) {
                    capsuleStream.close();
                    capsuleStream = null;
                }
            } catch (IOException e3) {
            }
            // An out-of-range offset or buffer from the stream is passed up as a connection error.
            throw new ConnectionException(e.getMessage());
        }
    }
}
