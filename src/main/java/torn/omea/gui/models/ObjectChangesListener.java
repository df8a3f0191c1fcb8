/*
 * Notified when the result for one object changes, or for all objects at once.
 */
package torn.omea.gui.models;

public interface ObjectChangesListener<O> {
    void objectChanged(O object);

    void allObjectsChanged();
}
