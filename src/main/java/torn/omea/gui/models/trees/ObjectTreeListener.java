/*
 * Declares the callbacks through which a tree model reports its changes.
 */
package torn.omea.gui.models.trees;

public interface ObjectTreeListener {
    void contentChanged();

    void objectInserted(Object parent, int index, Object obj);

    void objectRemoved(Object parent, int index, Object obj);
}
