package client;

/**
 * <p>Esta enum contém todas as operações que o Client pode fazer no Servidor.</p>
 * 
 */
public enum Operation {

    /**
     * Each request begins by sending one of these values, and the rest of the message depends on
     * which one.
     */
    LOGIN, 					///< Autenticar acesso ao servidor
    LOGOUT, 				///< Desconectar do servidor
    VERIFY_STATE_SERVER, 	///< Verificar o estado do Servidor
    SEND_OFFERED_SPACE, 	///< Enviar o espaço oferecido pelo cliente
    ASK_CAPSULE_SPECIFICATION, ///< Pedir especificações sobre uma capsula 
    VERIFY_STATE_CAPSULE, 	///< Verificar estado da Capsula
    DOWNLOAD_CAPSULE, 		///< Fazer download da capsula
    SEND_CAPSULE_NAME, 		///< Enviar nome da capsula
    VERIFY_UPLOAD_CAPSULE, 	///< Verificar upload da capsula
    UPLOAD_CAPSULE; 		///< Fazer upload da capsula

}
