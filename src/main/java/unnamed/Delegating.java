/*
 * Declares one accessor that returns the Renderer an implementer delegates to.
 */
package unnamed;

public interface Delegating
{
    Renderer getDelegate ();
}
