package client;

import communication.BandwidthConnection;

import constans.ConfigurationConstans;
import constans.SizeConstans;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

/**
 * <p> Esta classe simula os ficheiros de configuração, característica num sistema operativo.</p>
 * <p>Este estabelece general limits (espaço oferecido e banda destinada para transferências entre o cliente e servidor)
 * para o correto funcionamento do Client.</p>
 * <p> Fornece métodos para carregar ou guardar valores num ficheiro, desde que este ficheiro seja formatado em ficheiro de propriedades.</p>
 *
 */
public class Configuration implements ConfigurationConstans {    
    
    private Properties prop;

    /**
     * <p>Construtor do conjunto de configurações. Também conhecido como ficheiro de configuração, este objecto armazena
     * propriedades do sistema que deverão ser lidas para processar e decidir.</p>
     */
    public Configuration() {
        prop = new Properties();
    }

    /**
     * <p>Obtém o valor de espaço oferecido do ficheiro de configuração.
     * @return espaço oferecido
     */
    public long getOfferSpace() {      
        try{
            // A missing key gives null to parseLong, which throws NumberFormatException; both
            // catches store the 100 MB default.
            return Long.parseLong(prop.getProperty("OfferSpace"));
        } catch(NumberFormatException e) {
            prop.setProperty("OfferSpace", String.valueOf(OFFER_SPACE_MIN * SizeConstans.MByte));
        } catch(NullPointerException e) {
            prop.setProperty("OfferSpace", String.valueOf(OFFER_SPACE_MIN * SizeConstans.MByte));
        }
        
        return OFFER_SPACE_MIN * SizeConstans.MByte; //100 MBytes offered by default
    }

    /**
     * <p>Obtém a Bandwidth do ficheiro de configuração.
     * @return banda destinada entre o cliente e servidor
     */
    public BandwidthConnection getBandwidth() {
        try{
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for a missing key; both store the default.
            return BandwidthConnection.valueOf(prop.getProperty("Bandwidth"));
        } catch(IllegalArgumentException e) {
            prop.setProperty("Bandwidth", BANDWIDTH_DEFAULT.toString());
        } catch(NullPointerException e) {
            prop.setProperty("Bandwidth", BANDWIDTH_DEFAULT.toString());
        }
        return BANDWIDTH_DEFAULT;
    }

    /**
     * <p>Define o espaço oferecido por este cliente.</p>
     * @param offerSpace espaço suposto ser oferecido ao servidor
     */
    public void setOfferSpace(long offerSpace) {
        prop.setProperty("OfferSpace",String.valueOf(offerSpace));
    }

    /**
     * <p>Define a slice de banda destinada às ligações do cliente servidor. Com estes valores poderá ao menos intensificar ou baixar os pedidos.</p>
     * @param bandwidth valor de banda a ser definido para uso de ligação ao servidor
     */
    public void setBandwidth(BandwidthConnection bandwidth) {            
        // Stored by enum name so getBandwidth can read it back with valueOf.
        prop.setProperty("Bandwidth", bandwidth.toString());
    }

    /**
     * <p>Este método prepara a leitura do ficheiro de configuração e guarda para o objecto.</p>
     * @param filename nome do ficheiro.sozinho
     * @throws IOException ocasiona quando não consegue aceder ao ficheiro passado por parâmetro
     */
    public void load(String filename) throws IOException {

        FileReader file = null;

        try {
            file = new FileReader(filename);
            prop.load(file);

            file.close();

        } catch (IOException | IllegalArgumentException e1) {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e3) {
            }

            // The file is closed on both paths; the original exception is wrapped and thrown again
            // to the caller.
            throw new IOException(e1);
        }
    }

    /**
     * <p>Este método invoca o FileWriter para guardar o objecto um determinado ficheiro.</p>
     * @param filename nome do ficheiro a que deseja guardar
     * @throws IOException ocasiona quando não consegue aceder ao ficheiro passado por parâmetro
     */
    public void save(String filename) throws IOException {

        FileWriter file = null;

        try {
            file = new FileWriter(filename);
            
            // A null comment means the file gets only the timestamp header that Properties.store
            // writes.
            prop.store(file,null);

            file.close();

        } catch (IOException e1) {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e3) {
            }

            throw new IOException(e1);
        }
    }
}
