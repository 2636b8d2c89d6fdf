package client;

import java.io.Serializable;

/**
 * <p>Informação sobre o cliente que o {@link client.Identifier} guarda encriptada e assinada.</p>
 *
 */
public class Information implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String email; 	///< endereço de email do cliente

    private final int id; 			///< Id do cliente

    /**
     * @param email endereço de email do cliente
     * @param id Id do cliente
     */
    public Information(String email, int id) {
        this.email = email;
        this.id = id;
    }

    /**
     * @return endereço de email do cliente
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return Id do cliente
     */
    public int getId() {
        return id;
    }
}
