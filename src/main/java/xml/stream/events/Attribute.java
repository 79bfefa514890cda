package xml.stream.events;

import javax.xml.namespace.QName;

/** This is the event used to communicate an XML Attribute
 * 
 *
 */
public interface Attribute extends XMLEvent 
{
    
    /** Gets the name of the attribute
     * 
     * @return the QName for the attribute
     */
    public QName getName();
    
    /** Gets the (parsed) value of the Attribute
     * 
     * @return the value of the Attribute
     */
    public String getValue();
    
    /** Gets the type of the attribute
     * 
     * @return a string describing the type of the attribute
     */
    public String getDTDType();
    
    /** Find out if this Attribute was specified in the Element
     * or created by the parser from the DTD.
     * 
     * @return true if this is a parsed attribute, false if from the DTD 
     */
    public boolean isSpecified();
}
