/*
 * Counts outstanding object transfers and exposes one combined state: WAITING while any transfer
 * is open, and READY or FAILED depending on how the last one ended. Listeners hear "started" only
 * when the count goes from 0 to 1, and "completed" or "failed" only when it returns to 0; errors
 * are passed on every time. Other models are followed through one shared listener that feeds their
 * events into the same counter.
 */
package torn.omea.gui.models;

import java.util.LinkedList;

import torn.omea.framework.errors.OmeaException;

/**
 * Combines state of object transfers from other models.
 * Allow to create fault-tolerant 'AND' realisation of ObjectTransferModel.
 *
 */
public class ObjectTransferSupport implements ObjectTransferModel {
    private final LinkedList<ObjectTransferListener> listeners = new LinkedList<ObjectTransferListener>();

    public void addObjectTransferListener(ObjectTransferListener l) {
        listeners.add(l);
    }

    public void removeObjectTransferListener(ObjectTransferListener l) {
        if (! listeners.remove(l))
            throw new RuntimeException("Listener has not been registered: " + l);
    }

    /**
     * READY with no open transfers until the first start.
     */
    private ObjectTransferState state = ObjectTransferState.READY;

    public ObjectTransferState getObjectTransferState() {
        return state;
    }

    /**
     * Transfers started and not yet completed or failed; each start must be balanced by exactly
     * one completion or failure.
     */
    private int transferCount = 0;

    public void transferStarted() {
        transferCount ++;
        // Only the first of several overlapping transfers notifies listeners; for example, two
        // starts give a single objectTransferStarted.
        if (transferCount == 1) {
            state = ObjectTransferState.WAITING;
            for (ObjectTransferListener listener : listeners)
                listener.objectTransferStarted();
        }
    }

    public void transferError(OmeaException ex) {
        // Errors are forwarded immediately and change neither the count nor the state.
        for (ObjectTransferListener listener : listeners)
            listener.objectTransferError(ex);
    }

    public void transferCompleted() {
        transferCount --;
        // Example: start, start, completed leaves the count at 1 with nothing fired; the second
        // completed brings it to 0, sets READY and notifies listeners.
        if (transferCount == 0) {
            state = ObjectTransferState.READY;
            for (ObjectTransferListener listener : listeners)
                listener.objectTransferCompleted();
        }
    }

    public void transferFailed() {
        transferCount --;
        // Only the last transfer to finish decides the outcome: if one fails and the other later
        // completes, the final state is READY.
        if (transferCount == 0) {
            state = ObjectTransferState.FAILED;
            for (ObjectTransferListener listener : listeners)
                listener.objectTransferFailed();
        }
    }

    private ObjectTransferListener listener = null;
    /**
     * Created lazily and then reused, so the same instance that was added to a followed model can
     * later be removed from it.
     */
    private ObjectTransferListener getListener() {
        if (listener == null) {
            listener = new ObjectTransferListener() {
                public void objectTransferStarted() {
                    transferStarted();
                }

                public void objectTransferCompleted() {
                    transferCompleted();
                }

                public void objectTransferFailed() {
                    transferFailed();
                }

                public void objectTransferError(OmeaException ex) {
                    transferError(ex);
                }
            };
        }
        return listener;
    }

    public void useAnotherTransfers (ObjectTransferModel model) {
        // A model already WAITING has already fired its start, so its open transfer is counted
        // here; its later completion or failure then balances the count.
        if (model.getObjectTransferState() == ObjectTransferState.WAITING)
            transferStarted();
        model.addObjectTransferListener(getListener());
    }

    public void dropAnotherTransfers (ObjectTransferModel model) {
        // Reverses useAnotherTransfers: removal throws if the model was never followed, and a
        // still-waiting model's open transfer is closed as completed.
        model.removeObjectTransferListener(getListener());
        if (model.getObjectTransferState() == ObjectTransferState.WAITING)
            transferCompleted();
    }
}
