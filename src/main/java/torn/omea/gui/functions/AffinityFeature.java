/*
 * Exposes membership in an ObjectSetModel as a read-only Boolean function over the set's object
 * space; the result is true exactly when the set contains the object. The function also listens to
 * the set and turns each set event into change notifications, so its listeners learn which results
 * may have flipped.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;

public class AffinityFeature<O> extends ObjectTransferSupport
    implements ObjectFunctionModel<O, Boolean>, ObjectSetListener<O>
{
    private final ObjectChangesSupport<O> changesSupport;
    private final ObjectSetModel<O> objects;
    
    public AffinityFeature(ObjectSetModel<O> objects)
    {
        this.objects = objects;

        // Without this registration, changes in membership would not reach this function's
        // listeners.
        objects.addObjectSetListener(this);
        
        changesSupport = new ObjectChangesSupport<O>(objects.getSpace());
        // Transfer state is taken from the set through the inherited useAnotherTransfers.
        useAnotherTransfers(objects);
    }

    public ObjectSpace getParameterSpace()
    {
        return objects.getSpace();
    }

    public ObjectSpace getResultSpace()
    {
        return Spaces.javaClass(Boolean.class);
    }

    public Boolean getResult(O object)
    {
        return objects.contains(object);
    }

    public boolean isEditable()
    {
        return false;
    }

    public void updateResult(O object, Object value)
    {
        // Membership is decided by the set, so a result cannot be written here; isEditable reports
        // false.
        throw new RuntimeException("Operation not supported");
    }

    public void contentChanged()
    {
        // A bulk change in the set can alter any membership result, so every object is reported as
        // changed.
        changesSupport.allObjectsChanged();
    }

    public void objectInserted(O object)
    {
        // Inserting or removing one object changes the result only for that object, so only that
        // object is reported.
        changesSupport.objectChanged(object);
    }

    public void objectRemoved(O object)
    {
        changesSupport.objectChanged(object);
    }

    public void addObjectChangesListener(ObjectChangesListener<? super O> l)
    {
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super O> l)
    {
        changesSupport.removeObjectChangesListener(l);
    }
}
