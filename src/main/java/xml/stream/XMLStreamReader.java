package xml.stream;

/** A forward, read-only reader of an XML stream. */
public interface XMLStreamReader 
{
}
