package xml.stream;

/** The base exception for unexpected processing errors of an XML stream. */
public class XMLStreamException extends Exception 
{
	/**
	 * A fixed version id, since Exception is Serializable.
	 */
	private static final long serialVersionUID = 1L;
}
