package client;

import communication.BandwidthConnection;
import communication.Connection;
import communication.ConnectionException;

import constans.CapsuleConstans;
import constans.ConfigurationConstans;
import constans.SizeConstans;
import constans.TimeConstans;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import server.ServerState;

import utils.LogUtils;
import utils.MachineUtils;
import utils.ObjectUtils;

/**
 * <p>Esta classe é o cerne da aplicação. Representa o cliente rARC.</p>
 * 
 */
public class Client extends Thread {


    /**
     * Client settings; loadConfiguration may overwrite the offered space and saves the result back
     * to the "configuration" file.
     */
    private Configuration configuration; 		///< conjunto de configurações do cliente (simula o /etc...)

    private AtomicBoolean isExecute; 			///< para permitir desligar o thread sem a função stop que entretanto está deprecated

    private Logger logger; 						///< obter e guardar logs 

    private Identifier identifier; 				///< identificação de cliente, útil para fazer login no Servidor

    private Connection connection; 				///< pedido de conexão ao servidor, a variável foi iniciada fora para poder ser terminada fora de /run/

    /**
     * Retry backoff grows by this many minutes per failed attempt, so tries 1..5 sleep 2, 4, 6, 8,
     * 10 minutes.
     */
    private static final int factor = 2; 		///< para gerar o factor par

    private static final int maxTries = 5; 		///< passar a 1h depois de fazer 5 tentativas seguidas

    /**
     * Static, so every Client instance in the process shares one retry counter and one sleep time.
     */
    private static int numberTries; 			///< numero de tentativas efetuadas

    private static long sleepTime; 				///< system//client time sleep [ms]

    private static boolean success; 			///< estado da execução do Client (success = Exception or not)

    /**
     * <p>Instancia o cliente com informação que este deverá saber para poder funcionar.</p>
     * @param logger obter e guardar logs 
     * @param identifier identificação de cliente, útil para fazer login no Servidor
     * @param configuration conjunto de configurações do cliente (simula o /etc...)
     */
    public Client(Logger logger, Identifier identifier, Configuration configuration) {
        initVariables(logger, identifier, configuration);

        this.logger.log(Level.INFO, "\n###\n" + "#Init rARC Client" + "\n###");

        loadConfiguration();
    }

    /**
     * <p>Faz da classe um Thread para poder executar concorrencialmente.</p>
     */
    @Override
    public void run() {

        // The loop ends when stopRun clears the flag, on a security error, or on interruption
        // while sleeping.
        while (isExecute.get()) {

            try {

                // Reset first so any exception below leaves success false and setTimeSleep picks
                // the short retry delay.
                success = false; //success da execução anterior

                //media em bytes
                int bandwidth = (configuration.getBandwidth().getBandwidth() / 10);

                logger.log(Level.INFO, "Get secure connection to rARC server");
                //Pedido de ligação ao servidor
                connection = MachineUtils.getSecureConnectionControlled(
                        "rarc-server.example", ConfigurationConstans.RARC_PORT, bandwidth);

                // Login must come before any other operation on this connection; getState is only
                // asked once login returns true.
                RarcServer rarcServer = new RarcServer(connection);

                logger.log(Level.INFO, "Do login in rARC server");
                if (rarcServer.login(identifier)) {
                    Process rp;

                    ServerState serverState = rarcServer.getState();
                    if (serverState.equals(ServerState.REPLICATION)) {

                        logger.log(Level.INFO, "rARC server state: Replication");
                        rp = new ReplicationProcess(rarcServer, configuration, logger, isExecute);

                    } else {

                        logger.log(Level.INFO, "rARC server state: Recovery");
                        rp = new RecoveryProcess(rarcServer, configuration, logger, isExecute);
                    }

                    // The process receives the shared isExecute flag so stopRun can end a transfer
                    // midway.
                    rp.execute();

                    logger.log(Level.INFO, "Do logout from rARC server");
                    // Logout is skipped after stopRun because that call may already have closed
                    // the connection.
                    if (isExecute.get()) {
                        rarcServer.logout();
                    }

                    success = true;

                } else {
                    logger.log(Level.INFO, "Problems: CAN NOT LOGIN");
                }

            } catch (GeneralSecurityException e) {

                logger.log(Level.SEVERE, e.getMessage());
                // A security error is treated as unrecoverable, so the thread ends instead of
                // retrying.
                break; // parar o ciclo

            } catch (ConnectionException e) {

                logger.log(Level.WARNING, e.getMessage());

            } catch (NullPointerException e) {

                logger.log(Level.WARNING, e.getMessage());

            } finally {

                try {
                    // Runs after every attempt, success or failure, so each loop iteration opens a
                    // fresh connection.
                    if (connection != null) {
                        connection.close();
                    }
                } catch (ConnectionException e) {
                }
            }

            try {
                if (isExecute.get()) {
                    // The delay depends on success from this iteration, so it must be computed
                    // after the try block.
                    setTimeSleep();

                    logger.log(Level.INFO, "Time sleep: (" + (sleepTime / TimeConstans.MINUTE) + ") m");

                    Thread.sleep(sleepTime);
                }

            } catch (InterruptedException e) {
                logger.log(Level.WARNING, e.getMessage());
                break; // parar o ciclo
            }
        }
    }
    
    /**
     * 100 MBytes, the same value Configuration falls back to.
     */
    private static final long defaultSpaceOffered = ConfigurationConstans.OFFER_SPACE_MIN * SizeConstans.MByte;

    /**
     * <p>Obtém o conjunto de configurações do cliente.</p>
     * @return conjunto de configurações do client
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * <p> Serve para parar este Thread, uma vez que a instrução de STOP já está deprecated.
     * Com uma flag código falará o momento em que deverá parar de correr.</p>
     */
    public void stopRun() {
        // Clearing the flag first matters: the interrupt wakes the sleep, and the loop then sees
        // false and stops.
        logger.log(Level.INFO, "rARC Client will stop");
        //Interromper a thread
        isExecute.set(false);
        //se estiver adormecida, deve acordada
        this.interrupt();

        //Cortar conexão ao servidor
        if (connection != null) {
            try {
                connection.close();
            } catch (ConnectionException ex) {
            }
        }
    }

    /**
     * <p>Define o espaço oferecido por este cliente.</p>
     * @param offerSpace espaço suposto ser oferecido ao servidor
     */
    public void setOfferSpace(long offerSpace) {
        // The change is persisted right away; a failed save is only logged and the in-memory value
        // stays set.
        configuration.setOfferSpace(offerSpace);

        try {
            configuration.save(ConfigurationConstans.CONFIGURATION_FILENAME);
        } catch (IOException e) {
            logger.log(Level.WARNING, e.getMessage());
        }
    }

    /**
     * <p>Define a slice de banda destinada às ligações do cliente servidor. Com estes valores de banda poderá intensificar ou baixar
     * o limite de pedidos à rede.</p>
     * @param bandwidth valor de banda a ser definido para uso de ligação ao servidor
     */
    public void setBandwidth(BandwidthConnection bandwidth) {
        configuration.setBandwidth(bandwidth);

        try {
            configuration.save(ConfigurationConstans.CONFIGURATION_FILENAME);
        } catch (IOException e) {
            logger.log(Level.WARNING, e.getMessage());
        }
    }

    /**
     * <p>Limpa as capsulas presentes no sistema do cliente de maneira, a que o espaço utilizado por estes fique
     * abaixo do espaço disponibilizado.</p>
     */
    private void cleanCapsules() {

        long usedSpace;

        // Deletes one file per pass and then rescans, until the space used fits within the offered
        // space.
        do {
            String filesnames[] = MachineUtils.getFilesNames(".", CapsuleConstans.CAPSULE_EXTENSION);

            usedSpace = MachineUtils.getUsedSpace(filesnames);

            if (usedSpace > getConfiguration().getOfferSpace()) { // tentar reduzer o espaço até ser menor ao disponibilizado

                // If the delete fails, the next pass would find the same file again, so the
                // cleaning stops there.
                if (MachineUtils.deleteFile(".", filesnames[0])) {
                    logger.log(Level.INFO, "Delete capsule[" + filesnames[0] + "]->OK");
                } else {
                    logger.log(Level.INFO, "Delete capsule[" + filesnames[0]+ "]->NOT OK");
                    break;
                }
            }
        } while (usedSpace > getConfiguration().getOfferSpace());
    }

    /**
     * Inicializa todas as variáveis necessárias.
     * @param logger sistema de obtenção e gerenciamento de logs de informação e erros
     * @param identifier identificação de cliente rARC
     * @param configuration conjunto de configurações tentando simular ficheiro de configuração em /etc...
     */
    private void initVariables(Logger logger, Identifier identifier, Configuration configuration) {
        this.logger = logger;

        this.identifier = identifier;

        this.configuration = configuration;

        isExecute = new AtomicBoolean(true); //iniciar a thread esta em execução        
    }

    /**
     * <p>Carrega o conjunto de configurações introduzidas, senão conseguir ou estas forem inválidas,
     * assinala algumas novas para poder funcionar. Se o espaço oferecido for inválido, é reposto o valor por omissão
     * e as capsulas em excesso são apagadas.</p>
     */
    private void loadConfiguration() {

        logger.log(Level.INFO, "Load configuration");
        // A missing or unreadable file is only logged; the getters then return their defaults.
        try {            

            //Carrega as configurações 
            configuration.load(ConfigurationConstans.CONFIGURATION_FILENAME);

        } catch (IOException e) {
            logger.log(Level.WARNING, e.getMessage());            
        }

        // Offered space must lie between 100 MB and the total space of the working directory,
        // otherwise the default is used.
        if (configuration.getOfferSpace() < defaultSpaceOffered 
                || configuration.getOfferSpace() > MachineUtils.getTotalSpace(".")) {
            configuration.setOfferSpace(defaultSpaceOffered);
        }

        String[] filesnames = MachineUtils.getFilesNames(".", CapsuleConstans.CAPSULE_EXTENSION);
        long usedSpace = MachineUtils.getUsedSpace(filesnames);

        // Cleaning only happens when the capsules on disk use more than the space offered.
        if (configuration.getOfferSpace() < usedSpace) {
            cleanCapsules();
        }

        try {
            configuration.save(ConfigurationConstans.CONFIGURATION_FILENAME);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Problem to store configuration file: " + e.getMessage());
        }
    }

    /**
     * <p>Inicia o cliente com o identificador que o Setup guardou; "0" pára-o.</p>
     * @param args sem argumentos
     */
    public static void main(String[] args) {
        Client client;
        try {
            Logger logger = LogUtils.getLogger("rArcClient", "rArcClient.log");
            Identifier identifier = (Identifier) ObjectUtils.load(ConfigurationConstans.IDENTIFIER_FILENAME);
            client = new Client(logger, identifier, new Configuration());
        } catch (IOException | ClassNotFoundException e) {
            System.out.println("rArc client can not start (" + e.getMessage() + "): run Setup in this folder first");
            return;
        }
        client.start();

        Scanner inputKeyboard = new Scanner(System.in);
        do {
            System.out.println("0 - Stop");
            System.out.println("Option: ");
        } while (inputKeyboard.hasNext() && !inputKeyboard.next().equals("0"));
        client.stopRun();
    }

    /**
     * <p>Calcula o tempo de dormência do thread (Cliente). Este valor é obtido através da variável success (success = Exception or not).</p>
     * <p>Se NÃO existirem erros o tempo será atribuido aleatoriamente (no mínimo 1h). Caso contrário tenta até cinco vezes com tempo crescente.<br/>
     * Depois disso o tempo ficará sempre=1h.</p>
     */
    private void setTimeSleep() {

        // After success the sleep is uniform in [0, 24h), raised to at least 1 hour, and the retry
        // count resets.
        if (success) {
            sleepTime = new Random().nextInt((int) TimeConstans.DAY); //[0,24[hours
            if (sleepTime < TimeConstans.HOUR) //user stay at least 1 hour, to avoid to much connection errors
            {
                sleepTime = TimeConstans.HOUR;
            }
            numberTries = 0;
        } else {
            if (numberTries < maxTries) {
                numberTries++;
                // Example: on the third failure, 3 * 2 * 60000 = 360000 ms, which is 6 minutes.
                sleepTime = numberTries * factor * TimeConstans.MINUTE; //increase * 2 limit factor*maxTries*[1m]
            } else {
                // After maxTries consecutive failures each retry waits 1 hour until a success
                // resets the count.
                sleepTime = TimeConstans.HOUR;
            }
        }
    }
}
