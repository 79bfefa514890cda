package xml.stream.util;

import xml.stream.XMLStreamException;
import xml.stream.XMLStreamReader;
import xml.stream.events.XMLEvent;

/** This interface defines a factory used for building
 * XMLEvents. <code>XMLEventAllocator</code>s preform one
 * of three duties:
 * <ol>
 * <li>If the user has initialized an <code>XMLEventAllocator</code> on
 * the XMLInputFactory, the XMLEventAllocator will be set on all 
 * XMLEventReaders that are allocated using 
 * XMLInputFactory.createXMLEventReader
 * <li>If the user has set an XMLEventAllocator a reader.
 * <li>Initialized from a property on the XMLInputFactory or System property,
 * the <i>xml.stream.util.XMLEventAllocator</i> property.
 * </ol>
 * 
 *
 */
public interface XMLEventAllocator 
{
    
    /** This method constructs a new XMLEventAllocator. 
     * Each reader is allocated its own XMLEventAllocator.
     * If an XMLEventReader wishes to have its XMLEventAllocator
     * is allocated for each reader that gets instantiated
     * so that no two concurrent parsers can use the same
     * XMLEventAllocator.
     * 
     * @return a new allocator instance
     */
    public XMLEventAllocator newInstance();
    
    /** Creates a new event using the specified reader
     * to determine the state and values of the current event
     * 
     * @param reader a reference to the XMLStreamReader.  
     *  
     * @return an event set to the 
     * state indicated by the XMLStreamReader
     */
    public XMLEvent allocate(XMLStreamReader reader) throws XMLStreamException;
    
    /** This method allows the Parser to allocate
     * its own XMLEvents to be populated by this allocator and 
     * added to the provided consumer.
     * 
     * @param reader a reference to the track state
     * @param consumer a reference to the consumer to add this
     * allocated event to.
     */
    public void allocate(XMLStreamReader reader, XMLEventConsumer consumer) throws XMLStreamException;
}
