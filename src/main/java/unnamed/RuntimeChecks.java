/*
 * Null-safe equality, which is true for two nulls, and a helper that always throws for an unbound
 * view.
 */
package unnamed;

public final class RuntimeChecks {
    private RuntimeChecks() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static void throwUninitialized(String name) {
        throw new IllegalStateException("View " + name + " is not bound");
    }
}
