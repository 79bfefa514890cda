package xml.stream.events;

/** Reports XML processing instructions.
 * 
 */
public interface ProcessingInstruction extends XMLEvent 
{
    /** Gets the target of this event. The target is the system 
     * identifier that identifies the application that will process
     * the data.
     * 
     * @return The target of this processing instruction
     */
    public String getTarget();
    
    /** Returns the data section of the processing instruction.
     * This is the string between the appliction id and the 
     * terminating processing instruction delimiter.
     * 
     * @return the data of this event
     */
    public String getData();
}
