/*
 * Declares a tree of objects navigated by parent and index, starting from the shared ROOT object,
 * with listeners for its changes.
 */
package torn.omea.gui.models.trees;

public interface ObjectTreeModel {
    /** The root of every tree; compared by identity. */
    Object ROOT = new Object() {
        public String toString() {
            return "ROOT";
        }
    };

    int getChildCount(Object parent);

    Object getChild(Object parent, int index);

    int getChildIndex(Object parent, Object child);

    Object getParent(Object object);

    boolean isLeaf(Object object);

    void addObjectTreeListener(ObjectTreeListener l);
}
