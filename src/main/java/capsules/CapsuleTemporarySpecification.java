package capsules;

/**
 * <p>Esta classe serve para identificar a capsula temporária antes de ser instanciado uma CapsuleSpec.</p>
 * 
 */
public class CapsuleTemporarySpecification {
    
    /**
     * Fields are final and set only in the constructor, so an instance never changes after it is
     * built.
     */
    private final String nameCapsule; 	///< nome da capsula
    private final String email; 		///< endereço de email da capsula
    private final int id; 				///< Id da capsula
    
    /**
     * Constroi um objecto com a informação de uma capsula temporária (ainda no processo de uploading) 
     * @param nameCapsule nome da capsula
     * @param email email de quem fez o upload
     * @param id Id da capsula
     */
    public CapsuleTemporarySpecification(String nameCapsule, String email, int id) {
        this.nameCapsule = nameCapsule;
        this.email = email;
        this.id = id;
    }
    
    /**
     * 
     * @return nome da capsula temporária
     */
    public String getName() {
        return nameCapsule;
    }

    /**
     * 
     * @return email de quem fez o upload
     */
    public String getEmail() {
        return email;
    }
    
    /**
     * 
     * @return Id da capsula
     */
    public int getId() {
        return id;
    }
}
