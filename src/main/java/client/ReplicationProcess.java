package client;

import capsules.CapsuleSpecification;
import capsules.CapsuleState;

import communication.ConnectionException;

import constans.CapsuleConstans;
import constans.ConfigurationConstans;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import utils.MachineUtils;

/**
 * <p>Esta classe é um caso particular de Process.</p>
 * <p>Serve para que o Client guarde capsulas do servidor no espaço oferecido: verifica as que tem,
 * apaga as incorrectas, retoma as incompletas e descarrega novas.</p>
 * 
 */
public class ReplicationProcess extends Process {

    /**
     * <p>Indica o estado de Replication ao cliente para poder guardar capsulas.</p>
     * @param rarcServer conexão proxy ao servidor
     * @param configuration configuração do cliente
     * @param logger log de informações
     * @param isExecute para permitir desligar o thread sem a função stop*/
    public ReplicationProcess(RarcServer rarcServer, Configuration configuration, Logger logger, AtomicBoolean isExecute) {
        this.rarcServer = rarcServer;

        this.configuration = configuration;

        this.isExecute = isExecute;

        this.logger = logger;
    }

    /**
     * <p>Este método executa o rARC processo no modo Replication. O registo é guardado no fim, mesmo
     * quando a ligação falha, para que a próxima sessão retome as capsulas incompletas.</p>
     * @throws ConnectionException problemas de ligação ou de escrita das capsulas
     * @throws GeneralSecurityException error ao calcular o hash de uma capsula
     */
    @Override
    public void execute() throws ConnectionException, GeneralSecurityException {
        loadCapsules();
        synchronizedRegister();
        logger.log(Level.INFO, "Synchronized Register");

        rarcServer.sendOfferedSpace(configuration.getOfferSpace());
        logger.log(Level.INFO, "SEND: Offered Space(" + configuration.getOfferSpace() + " bytes)");

        try {
            verifyCapsules();
            askCapsules();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } finally {
            try {
                register.save(ConfigurationConstans.REGISTER_FILENAME);
            } catch (IOException e) {
                logger.log(Level.WARNING, e.getMessage());
            }
        }
    }

    /**
     * <p>Verifica as capsulas do disco: apaga as incorrectas, retoma as incompletas e mantém as correctas.</p>
     */
    private void verifyCapsules() throws ConnectionException, GeneralSecurityException, IOException {
        if (capsules == null) {
            return;
        }
        for (String capsule : capsules) {
            if (!isExecute.get()) {
                return;
            }
            long length = MachineUtils.getFileLength(".", capsule);
            byte[] hash = MachineUtils.getHashFile(".", capsule);
            CapsuleState capsuleState = rarcServer.getCapsuleState(
                    new CapsuleSpecification(capsule, length, hash, register.getOffset(capsule)));
            logger.log(Level.INFO, "State [" + capsule + "] -> " + capsuleState);

            if (capsuleState.equals(CapsuleState.INCORRECT)) {
                MachineUtils.deleteFile(".", capsule);
                register.remove(capsule);
            } else if (capsuleState.equals(CapsuleState.INCOMPLETE)) {
                download(capsule, length);
            }
        }
    }

    /**
     * <p>Pede capsulas novas até o servidor não ter mais, o espaço oferecido se esgotar ou o cliente parar.</p>
     */
    private void askCapsules() throws ConnectionException, IOException {
        CapsuleSpecification capsuleSpecification;

        while (isExecute.get() && (capsuleSpecification = rarcServer.getCapsuleSpecification()) != null) {
            String capsule = capsuleSpecification.getName();
            if (register.exist(capsule)) {
                continue;
            }
            if (MachineUtils.getUsedSpace(MachineUtils.getFilesNames(".", CapsuleConstans.CAPSULE_EXTENSION))
                    + capsuleSpecification.getLength() > configuration.getOfferSpace()) {
                logger.log(Level.INFO, "Offered space full");
                return;
            }
            // Created at its full length, so that the server sees it as incomplete until it is complete.
            MachineUtils.createEmptyFile(".", capsule, capsuleSpecification.getLength());
            register.insert(capsule, 0);
            download(capsule, capsuleSpecification.getLength());
        }
    }

    /**
     * <p>Descarrega uma capsula desde o offset do registo até ao seu tamanho.</p>
     * @param capsule nome da capsula
     * @param length tamanho da capsula
     */
    private void download(String capsule, long length) throws ConnectionException, IOException {
        long offset = register.getOffset(capsule);
        logger.log(Level.INFO, "Download [" + capsule + "] from " + offset);
        rarcServer.downloadCapsule(capsule, offset);

        try (RandomAccessFile capsuleStream = new RandomAccessFile(capsule, "rw")) {
            capsuleStream.seek(offset);
            byte[] buffer = new byte[1024];

            while (offset < length) {
                int numRead = rarcServer.getCapsuleBytes(buffer);
                if (numRead < 0) {
                    throw new ConnectionException("Download of " + capsule + " ended at " + offset);
                }
                capsuleStream.write(buffer, 0, numRead);
                offset += numRead;
                register.update(capsule, offset);
            }
        }
    }
}
