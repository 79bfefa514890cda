package xml.stream.events;

/** The base interface of all the events of an XML stream. */
public interface XMLEvent 
{
}
