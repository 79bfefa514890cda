package xml.stream.events;

/** Namespaces are NOT Attributes. They are reported as a separate class 
 * so that they can be filtered if the caller is not interested in them.
 * 
 * Namespaces are also specified on the StartElement object.
 * They are "universal" any namespace map shared with an application must
 * be thread safe
 * 
 *
 */
public interface Namespace extends Attribute 
{
    /** Gets the prefix of the Namespace
     * 
     * @return the prefix or null if there is no prefix
     */
    public String getPrefix();
    
    /** Gets the URI reference that this prefix is mapped to.
     * 
     * @return The URI that this prefix is mapped to
     */
    public String getNamespaceURI();
    
    /** Returns true if this is a default namespace declaration, i.e this
     * Namespace does not declare a prefix.
     * If a default Namespace is set to "" then this event may be ignored, it
     * has no effect.
     * 
     * @return True if this is a default namespace declaration, and false
     * otherwise
     */
    public boolean isDefaultNamespaceDeclaration();
}
