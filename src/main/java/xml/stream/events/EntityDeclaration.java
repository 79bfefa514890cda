package xml.stream.events;

/** The declaration of an entity, as an entity reference names it. */
public interface EntityDeclaration extends XMLEvent 
{
}
