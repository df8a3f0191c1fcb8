/*
 * Declares a model's transfer state and the listeners that follow it.
 */
package torn.omea.gui.models;

public interface ObjectTransferModel {
    void addObjectTransferListener(ObjectTransferListener l);

    void removeObjectTransferListener(ObjectTransferListener l);

    ObjectTransferState getObjectTransferState();
}
