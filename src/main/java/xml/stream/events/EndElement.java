package xml.stream.events;

import java.util.Iterator;

import javax.xml.namespace.QName;

/** This event reports the end of an XML Element.
 * 
 *
 */
public interface EndElement extends XMLEvent 
{
    /** Gets the name of this event
     * 
     * @return the name of this event
     */
    public QName getName();
    
    /** Gets an Iterator over the list of NS declared in this END 
     * element that are now out of scope. This Iterator contains 
     * instances of class Namespace. The iterator will be empty if no
     * namespaces have gone out of scope on this END element.
     * 
     * @return An Iterator of declared Namespaces that are out of scope.
     */
    public Iterator getNamespaces();
}
