/*
 * Pairs a fresh lock object with a list of pending entries and a ready flag; the list starts
 * holding the given listener, or empty when it is null.
 */
package unnamed;

import java.util.ArrayList;

public final class PendingQueue
{
    public final Object lock;
    public final ArrayList pending;
    public boolean ready;

    public PendingQueue
    (Options opts, Listener listener)
    {
        this.lock =new Object();
        this.pending =new ArrayList();
        if (listener != null) {
            this.pending.add(listener);
        }
    }
}
