package xml.stream.events;

/** This event is used to return character data from the XML.
 * It can be the entire Characters of a document, or the event
 * may be split up into multiple events. Two consecutive Character
 * events must be separated by at least one XML Event. No Characters
 * event may be of zero length.
 * 
 *
 */
public interface Characters extends XMLEvent 
{
    /** Get the characters of this event.
     * 
     * @return The characters in the event.
     */
    public String getData();
    
    /** Returns true if this event contains whitespace.
     * 
     * @return True if it contains only whitespace, false otherwise
     */
    public boolean isWhiteSpace();
        
    /** Returns true if this event contains ignorable whitespace, as
     * defined in the XML specification. These events are not required
     * to provide accurate identification of this whitespace.
     * 
     * @return True if this contains ignorable whitespace
     */
    public boolean isIgnorableWhiteSpace();
    
    /** Returns true if this is a CDATA section event. 
     * A DOCTYPE event will return false for this method.
     * 
     * @return True if this is a CDATA section
     */
    public boolean isCData();
}
