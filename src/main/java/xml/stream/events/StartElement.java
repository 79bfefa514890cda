package xml.stream.events;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/** This is the event that is issued when a Start tag is 
 * encountered
 * 
 *
 */
public interface StartElement extends XMLEvent 
{    
    /** Gets the fully qualified name of this Start Element
     * event. The fully qualified name is the <b>URI</b> + <b>Name</b> +
     * The prefix was specified originally, but it may not be the current 
     * prefix in the scope of the element. Use the qualify and getPrefix
     * methods to get a namespace aware prefix.
     * 
     * @return the name of this event
     */
    public QName getName();
    
    /** Gets the namespace URI that is bound to this prefix
     * @param prefix the prefix to lookup
     * 
     * @return the uri bound to the prefix or null
     */
    public String getNamespaceURI(String prefix);
    
    /** Gets an Iterator over the Namespace objects that have been 
     * declared on this element. These namespaces are NOT typed as 
     * attributes.
     * In addition to this iterator, 
     * any namespace mappings are available from the namespace context 
     * Only the namespaces declared on the
     * current element will be returned, not the inherited namespaces.
     * To get all in scope namespace of the current 
     * element use the <code>getNamespaceContext</code> method
     * 
     * @return an Iterator over Namespace objects
     * @see Namespace
     */
    public Iterator getNamespaces();
    
    /** Returns an immutable namespace context with all of the namespaces in scope
     * for the current event.  If this is a START_ELEMENT this will be
     * all the namespaces that are declared on this element unioned
     * with all of the namespaces from parent elements.  If this is
     * an END_ELEMENT this will be all the namespaces union the namespaces
     * declared on this element (before they went out of scope).
     * This NamespaceContext will have a lifetime independent of the XMLEventReader
     * (namespaces information from namespace event annotations will not be available
     * via this NamespaceContext). This NamespaceContext may be stored and used as
     * a resolver for XPath apis.
     * 
     * @return an immutable namespace context for this document
     *  
     */
    public NamespaceContext getNamespaceContext();
    
    /** Returns an Iterator of
     * all attributes that have been declared on this Element.  
     * This Iterator contains only instances of 
     * Attribute interface. Attributes are not 
     * ordered. No exceptional processing occurs if multiple attribute 
     * with the same name are encountered. The first attribute 
     * encountered by the parser will be returned from the 
     * iterator.
     * 
     * @return an Iterator of Attribute
     */
    public Iterator getAttributes();
    
    /** Gets the value of the attribute given the QName.
     * Returns null if the attribute is not found.
     * 
     * @param name The QName of the attribute to look up
     * @return The value of the attribute or null if not found.
     */
    public Attribute getAttributeByName(QName name);
}
