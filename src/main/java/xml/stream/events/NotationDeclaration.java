package xml.stream.events;

/** This interface describes a Notation declaration
 * 
 *
 */
public interface NotationDeclaration extends XMLEvent 
{
    /** Gets the name of the notation
     * 
     * @return the name of the notation
     */
    public String getName();
    
    /** Returns the public identifier for this Notation Declaration
     * or null if there is none.
     * 
     * @return The public identifer, or null if there is no public id.
     */
    public String getPublicId();
    
    /** Returns the system identifier of for this Notation Declaration
     * or null if there is none.
     * 
     * @return The system identifer, or null if there is no system id.
     */
    public String getSystemId();
}
