package capsules;

/**
 * <p>Enum que representa os estados distintos de uma capsule: Capsula
 * correcta, incorrecta, incompleta e desconhecida. Estes estados podem ser identificados através
 * do Hash do ficheiro, dos bytes processados e tamanho total comprometido.</p>
 *
 * <p>Este enum serve para identificar uma capsula no servidor e cliente.
 *
 */
public enum CapsuleState {

    /**
     * The server and client both use these values to classify a capsule; the enum itself holds no
     * hash, byte count or size.
     */
    CORRECT, 	///< estado da capsula correcta
    INCORRECT, 	///< estado da capsula incorrecta
    INCOMPLETE, ///< estado da capsula incompleta
    UNKNOWN; 	///< estado da capsula desconhecido

}
