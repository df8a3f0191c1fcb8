/*
 * Receives the stages of an object transfer: started, completed, failed, or an error with its
 * exception.
 */
package torn.omea.gui.models;

import torn.omea.framework.errors.OmeaException;

public interface ObjectTransferListener {
    void objectTransferStarted();

    void objectTransferCompleted();

    void objectTransferFailed();

    void objectTransferError(OmeaException ex);
}
