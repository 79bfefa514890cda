package xml.stream.events;

import java.util.List;

/** This event returns the DTD (Document Type Declaration).
 * The DTD returned is everything from the DOCTYPE opening 
 * delimiter to the DOCTYPE closing delimiter.
 * 
 *
 */
public interface DTD extends XMLEvent 
{
    /** The entire text of the DTD, including all entity declarations,
     * if any. Unless the XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES
     * is false, all internal entity references are replaced.
     * The unresolved entity reference still remain unresolved. 
     * 
     * @return the DTD as a String
     */
    public String getDocumentTypeDeclaration();
    
    /** Gets the processed DTD definition, if one exists. 
     * The underlying implementation may have a IOC codified version
     * of the DTD. If this is the case this method will return 
     * a reference to the underlying implementation dependent object
     * 
     * @return a representation of the DTD, null if not available
     */
    public Object getProcessedDTD();
    
    /** Gets a List of notations. The list is of type NotationDeclaration
     * and has an entry for each notation. This list can be empty.
     * 
     * @return notations as a list
     */
    public List getNotations();
    
    /** Gets a List of General Entities. The list is of type EntityDeclaration
     * and has an entry for each General entity. This list can be zero length.
     * Parameter entities are resolved and reported as part of the DTD.
     * 
     * @return entities as a unmodifiable list
     */
    public List getEntities();
}
