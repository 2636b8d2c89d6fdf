package capsules;

import java.io.Serializable;

/**
 * <p>Especificação de uma capsula: nome, tamanho, hash e offset. O servidor e o cliente trocam-na
 * para pedir, verificar e transferir capsulas.</p>
 * 
 */
public class CapsuleSpecification implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name; 		///< nome da capsula
    private final long length; 		///< tamanho da capsula
    private final byte[] hash; 		///< hash SHA-1 da capsula
    private final long offset; 		///< bytes da capsula já transferidos

    /**
     * Constroi a especificação de uma capsula
     * @param name nome da capsula
     * @param length tamanho da capsula
     * @param hash hash SHA-1 da capsula
     * @param offset bytes da capsula já transferidos
     */
    public CapsuleSpecification(String name, long length, byte[] hash, long offset) {
        this.name = name;
        this.length = length;
        this.hash = hash;
        this.offset = offset;
    }

    /**
     * 
     * @return nome da capsula
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @return tamanho da capsula
     */
    public long getLength() {
        return length;
    }

    /**
     * 
     * @return hash SHA-1 da capsula
     */
    public byte[] getHash() {
        return hash;
    }

    /**
     * 
     * @return bytes da capsula já transferidos
     */
    public long getOffset() {
        return offset;
    }
}
