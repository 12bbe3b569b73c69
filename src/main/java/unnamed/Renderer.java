package unnamed;

/**
 * What a Delegating type exposes through getDelegate.
 */
public interface Renderer {
}
