package xml.stream.events;

/** Used to report an internal entity reference
 * in the document that could not be resolved in the internal subset or
 * the external entity.
 * 
 */
public interface EntityReference extends XMLEvent 
{
    /** Gets the name from the reference.
     *  
     * @return the name of the reference
     */
    public String getName();
    
    /** Gets the entity declaration for this Entity Reference.
     * If an entity reference could not be resolved or an external 
     * entity is not read in this method can return null.
     * 
     * @return The entity declaration this entity reference this 
     * events represents
     */
    public EntityDeclaration getDeclaration();
}
