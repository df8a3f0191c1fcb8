/*
 * Maintains an inverse index from each source object's feature value back to that object, and
 * exposes the values as its own object set. Source set events and feature change events drive
 * checkObject, which adds, moves or removes the single value recorded for each object in two
 * mirrored maps. Whole-set events rebuild both maps from scratch, and transfer state follows both
 * the source and the feature.
 */
package torn.omea.gui.models;

import java.util.HashMap;
import java.util.Set;

import torn.omea.gui.models.sets.AbstractObjectSetModel;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;

/**
 * Assume, that feature produces unique values.
 * This is not checked!
 *
 */
public class UniqueIndex<K,V> extends AbstractObjectSetModel<V> implements ObjectSetListener<K>, ObjectChangesListener<K> {
    private final ObjectSetModel<K> source;
    private final ObjectFunctionModel<K,V> feature;

    public UniqueIndex(ObjectSetModel<K> source, ObjectFunctionModel<K,V> feature) {
        // Members of this set are feature values, so its space is the feature's result space.
        super(feature.getResultSpace());
        this.source = source;
        this.feature = feature;
        source.addObjectSetListener(this);
        feature.addObjectChangesListener(this);
        useAnotherTransfers(source);
        useAnotherTransfers(feature);
        // The initial fill runs after the listeners are registered.
        refreshLocal();
    }

    /**
     * The two maps mirror each other: every pair appears in both or in neither.
     */
    private final HashMap<K,V> sourceToTarget = new HashMap<K, V>();
    private final HashMap<V,K> targetToSource = new HashMap<V, K>();

    public K getObjectForValue(V value) {
        // Lazy loading is triggered on the source, but the answer comes from the current index and
        // is null for a value that is not indexed.
        source.startLazyLoading();
        return targetToSource.get(value);
    }

    @Override
    protected Set<V> createObjects() {
        // The key set of targetToSource is returned directly as the set's members.
        return targetToSource.keySet();
    }

    public void resetAll() {
        source.resetAll();
    }

    public void startLazyLoading() {
        source.startLazyLoading();
    }

    private void refreshLocal() {
        sourceToTarget.clear();
        targetToSource.clear();
        // Content-changed fires on the emptied maps before refilling; each value that is re-added
        // then fires its own insert.
        fireContentChanged();
        for (K k : source.getObjects())
            checkObject(k, true);
    }

    /**
     * With shouldBe true, the object is indexed under a non-null feature value; a null or
     * unavailable value, or shouldBe false, removes any existing entry. Example: if a maps to x
     * and the feature now gives y, x is removed and fired, then y is inserted and fired.
     */
    private void checkObject(K id, boolean shouldBe) {
        V target = sourceToTarget.get(id);
        if (shouldBe) {
            try {
                V newTarget = feature.getResult(id);
                if (newTarget != null) {
                    if (target != null && newTarget.equals(target))
                        return; // already valid
                    if (target != null) {
                        sourceToTarget.remove(id);
                        targetToSource.remove(target);
                        fireObjectRemoved(target);
                    }
                    // Relies on the uniqueness the class comment assumes; this is checked only
                    // when assertions are enabled.
                    assert ! targetToSource.containsKey(newTarget);
                    sourceToTarget.put(id, newTarget);
                    targetToSource.put(newTarget, id);
                    fireObjectInserted(newTarget);
                    return;
                }
            } catch (ResultUnavailableException e) {
            }
        }
        // Reached by removal, a null value or an unavailable result, so the object leaves the
        // index until a later event checks it again.
        if (target != null) {
            sourceToTarget.remove(id);
            targetToSource.remove(target);
            fireObjectRemoved(target);
        }
    }

    public void contentChanged() {
        refreshLocal();
    }

    public void objectInserted(K object) {
        checkObject(object, true);
    }

    public void objectRemoved(K object) {
        checkObject(object, false);
    }

    public void allObjectsChanged() {
        refreshLocal();
    }

    public void objectChanged(K object) {
        // A feature change keeps an object only if it is still in the source; otherwise its
        // recorded value is dropped.
        checkObject(object, source.contains(object));
    }
}
