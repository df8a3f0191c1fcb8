/*
 * Lists the three transfer states a model can report.
 */
package torn.omea.gui.models;

public enum ObjectTransferState {
    READY, WAITING, FAILED
}
