// Stand-in for the content engine's complex data type (a field made of nested fields).
package neo.xredsys.content.type;

/**
 * Data type of complex fields (type code 9): a set of nested fields.
 */
public interface Complex extends FieldDefinition
{
}
