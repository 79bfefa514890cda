package xml.stream.events;

/** This event reports on an XML comment that is not
 * part of the DTD.
 * 
 *
 */
public interface Comment extends XMLEvent 
{
    /** Gets the text between the start and end
     * comments delimiters.
     * 
     * @return The text in the comment.
     */
    public String getText();
}
