package client;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

/**
 * <p>Serve esta classe é para armazenar registos de transferências de informação.</p>
 * <p>Ao contrário da classe de {@link client.Configuration} onde se existe o intuito de simular um ambiente de ficheiro de configuração.
 * O Registo não é inibido ao uso dele para ser escrevido e lido varias vezes concorrencialmente.</p>
 * <p>Este efeito de invocação varia assiduamente, a cada deseção ou leitura de capsula!</p>
 * 
 */
public class Register {

    private Properties prop;

    /**
     * <p>Construtor do registo.</p>
     * <p>Popular Registo -> Leitura -> Registar -> Leitura ou Escrita -> Apagar -> Verificar ja existencia</p>
     */
    public Register() {
        prop = new Properties();
    }

    /**
     * <p>Insere registos de uma compilação Hashtable.</p>
     * @param filename nome da capsula
     * @param offset posição diferencial do ponteiro até ao início do ficheiro
     */
    public void insert(String filename, long offset) {
        // Uses put rather than setProperty; both store a String value here.
        prop.put(filename,String.valueOf(offset));
    }

    /**
     * <p>Actualiza valores de registos para uma CPLocal.</p>
     * @param filename nome do ficheiro repositório de dados 
     * @param offset posição diferencial do ponteiro até ao início do ficheiro
     */
    public void update(String filename, long offset) {
        prop.setProperty(filename,String.valueOf(offset));
    }

    /**
     * <p>Revoga os registos de informação relativos a uma CPLocal.</p>
     * @param filename nome do ficheiro repositório de dados
     */
    public void remove(String filename) {
        prop.remove(filename);
    }

    /**
     * <p>Verificar de um sobre o registo de informação com uma CPLocal já existe.</p>
     * @param filename nome do ficheiro repositório de dados
     * @return existencia de registo
     */
    public boolean exist(String filename) {
        return prop.containsKey(filename);
    }

    /**
     * <p>Obtém o offset, ou seja a quantidade de bytes já transferidos desta CPLocal.<p>
     * <p>Método nunca poderá lançar NumberFormatException, porque quando um registo é inválido fica representado por 0</p>
     * @param filename nome do ficheiro repositório de dados
     * @return o offset, ou seja a quantidade de bytes já transferidos desta CPLocal
     * @throws NumberFormatException ocorre quando o valor lido e que foi escrito não foi guardado em formato corrento.
     */
    public long getOffset(String filename) throws NumberFormatException {
        long offset = 0;

        try {

            // A missing key makes parseLong throw NumberFormatException, so the entry is created
            // as 0.
            offset = Long.parseLong(prop.getProperty(filename));
            
            // Negative stored values are replaced with 0 both in the register and in the value
            // returned.
            if(offset<0) { // offset minimo = 0
                prop.setProperty(filename, String.valueOf(0));
                offset = 0;
            }
            
        } catch (NumberFormatException e) {
            // Despite the throws clause, this catch means the method never actually throws
            // NumberFormatException.
            prop.setProperty(filename, String.valueOf(0));
            offset = 0;
        } 

        return offset;
    }

    /**
     * <p>Preparar ficheiro para ler informações em canal.</p>
     * <p>Método para preparação e em seguida carrega o campo prop com dados</p>
     * @param filename nome do ficheiro repositório de dados (sozinho)
     * @throws IOException
     */
    public void load(String filename) throws IOException {

        FileReader file = null;

        try {
            file = new FileReader(filename);
            prop.load(file);

            file.close();
        } catch (IOException e1) {

            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
            }

            // The reader is closed before the wrapped exception is thrown to the caller.
            throw new IOException(e1);
        }


    }

    /**
     * <p>Escrever ficheiro.</p>
     * <p>Para persistir os dados, carregados pelo campo prop, foi criado a este método salvaguarda</p>
     * @param filename nome do ficheiro repositório de dados (sozinho)
     * @throws IOException
     */
    public void save(String filename) throws IOException {

        FileWriter file = null;

        try {
            file = new FileWriter(filename);
            prop.store(file, null);

            file.close();

        } catch (IOException e1) {

            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
            }

            throw new IOException(e1);
        }

    }
}
