// Stand-in for the platform's TX: per-thread transactions over the in-memory store (required joins, requiresNew stands alone).
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TX {
    static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required(String name) {
        TXHandle outer = OPEN.get().peek();
        return open(outer == null ? null : outer.owner);
    }

    public static TXHandle requiresNew(String name) {
        return open(null);
    }

    /** Called by the store for each write: the undo runs if the current transaction rolls back. */
    public static void recordUndo(Runnable undo) {
        TXHandle current = OPEN.get().peek();
        if (current != null) {
            current.owner.undo.add(undo);
        }
    }

    private static TXHandle open(TXHandle joined) {
        TXHandle handle = new TXHandle(joined);
        OPEN.get().push(handle);
        return handle;
    }
}
