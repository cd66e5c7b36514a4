// Stand-in for the host platform: a transaction scope; the store has no transactions, so a rollback is only recorded.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    /**
     * The close is empty in this stub, but the platform's handle ends its transaction on close,
     * committing unless it is marked for rollback.
     */
    @Override
    public void close() {
    }
}
