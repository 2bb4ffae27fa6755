// Stand-in for the platform's TXHandle: commits on close, or undoes the transaction's store writes after markRollback.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.Lists;

public class TXHandle implements AutoCloseable {
    /** The handle that owns the transaction: this one, or the outer one a nested required joined. */
    final TXHandle owner;
    final List<Runnable> undo = new ArrayList<>();
    private boolean rollback;

    TXHandle(TXHandle joined) {
        this.owner = joined == null ? this : joined;
    }

    public void markRollback() {
        owner.rollback = true;
    }

    @Override
    public void close() {
        TX.OPEN.get().remove(this);
        if (owner == this) {
            if (rollback) {
                Lists.reverse(undo).forEach(Runnable::run);
            }
            undo.clear();
        }
    }
}
