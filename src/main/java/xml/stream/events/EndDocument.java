package xml.stream.events;

/** Reports the end of the document.
 * 
 *
 */
public interface EndDocument extends XMLEvent 
{

}
