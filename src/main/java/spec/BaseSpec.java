/*
 * Empty abstract type with no members; subclasses gain only the shared supertype.
 */
package spec;

public abstract class BaseSpec
{
}
