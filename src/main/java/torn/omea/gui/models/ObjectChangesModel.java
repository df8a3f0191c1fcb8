/*
 * Lets listeners register for, and unregister from, changes to a model's objects.
 */
package torn.omea.gui.models;

public interface ObjectChangesModel<O> {
    void addObjectChangesListener(ObjectChangesListener<? super O> l);

    void removeObjectChangesListener(ObjectChangesListener<? super O> l);
}
