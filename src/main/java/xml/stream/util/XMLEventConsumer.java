package xml.stream.util;

import xml.stream.XMLStreamException;
import xml.stream.events.XMLEvent;

/** An interface to consume XMLEvents
 * 
 *
 */
public interface XMLEventConsumer 
{
    /** Adds the event to the consumer.  Calling this method 
     * give control of the event over to the consumer, the 
     * client should not modify the event after calling this.
     * 
     * If an XMLEvent contains references to other XMLEvents or
     * mutable objects, adding an XMLEvent to an XMLEventConsume
     * implicitly passes control of all child XMLEvents and mutable 
     * sub-objects to the XMLEventConsumer, 
     * the client must not mutate these objects after  
     *
     * @param event the Event to add
     * 
     * @throws XMLStreamException if there is a fatal error writing the event.
     */
    public void add(XMLEvent event) throws XMLStreamException;

}
