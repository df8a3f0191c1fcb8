/*
 * Keeps a list of change listeners and relays change events to them. It is itself a listener on
 * any object type, so it can be registered on another model and forward that model's events,
 * dropping single-object events for objects outside its space.
 */
package torn.omea.gui.models;

import java.util.ArrayList;

import torn.omea.gui.ObjectSpace;

/**
 * objectChanged is forwarded only if space contains the changed object.
 * @param <O>
 */

public class ObjectChangesSupport<O> implements ObjectChangesModel<O>, ObjectChangesListener<Object> {
    private final ObjectSpace space;

    public ObjectChangesSupport(ObjectSpace space) {
        this.space = space;
    }

    /**
     * Duplicates are allowed: a listener added twice is notified twice and must be removed twice.
     */
    private final ArrayList<ObjectChangesListener<? super O>> listeners = new ArrayList<ObjectChangesListener<? super O>>(2);

    public void addObjectChangesListener(ObjectChangesListener<? super O> l) {
        listeners.add(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super O> l) {
        // Removing a listener that is not in the list throws RuntimeException.
        if (! listeners.remove(l))
            throw new RuntimeException("Listener has not been registered: " + l);
    }

    @SuppressWarnings({"unchecked"})
    public void objectChanged(Object object) {
        // The unchecked cast is backed by this validity check; objects outside the space are
        // silently dropped.
        if (space.isValid(object))
            for (ObjectChangesListener<? super O> listener : listeners)
                listener.objectChanged((O)object);
    }

    /**
     * Whole-model changes are forwarded without any filtering.
     */
    public void allObjectsChanged() {
        for (ObjectChangesListener<? super O> listener : listeners)
            listener.allObjectsChanged();
    }
}
