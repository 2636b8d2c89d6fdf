package client;

import java.io.Serializable;

import javax.crypto.SealedObject;

/**
 * <p>Objecto fornecido á ligação para autenticar o cliente, ou seja quando o Client faz o login no servidor
 * este usa este objecto para se autenticar.<p/>
 * <p>O Identifier é composto por uma sealedInfo e uma signedInfo.</p>
 *
 */
public class Identifier implements Serializable {

    /**
     * Both fields are sent to the server together on login; this class never unseals or checks
     * them.
     */
    private final SealedObject sealedInfo; 	///< informação encriptada sobre este cliente

    private final byte[] signatureInfo; 	///< assinatura sobre sealedInfo

    /**
     * <p>Obtém o objecto baseado em sealedInfo. Quando a civa for obtida, a informação sob cliente será alcançada.</p>
     * @param sealedInfo Objecto com informação de identificação
     * @param signatureInfo assinatura do objecto sealedObject
     */
    public Identifier(SealedObject sealedInfo, byte[] signatureInfo) {
        this.sealedInfo = sealedInfo;
        // The byte array is stored as given, so changes the caller makes afterwards show through
        // getSignedInfo.
        this.signatureInfo = signatureInfo;
    }

    /**
     * <p>Obtém a informação encriptada sobre o cliente. Quem não possua a chave não poderá
     * obter esta informação.
     * @return Objecto com informação de identificação
     */
    public SealedObject getSealedInfo() {
        return sealedInfo;
    }

    /**
     * <p>Método que obtém a assinatura do objecto associado.
     * @return assinatura do objecto sealedObject
     */
    public byte[] getSignedInfo() {
        return signatureInfo;
    }
}
