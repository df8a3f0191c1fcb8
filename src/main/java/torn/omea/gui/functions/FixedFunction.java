/*
 * A constant function: every object, from a parameter space that accepts anything, maps to the
 * value given at construction. Because the result never changes, listener registration does
 * nothing and the transfer state is always READY.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.Spaces;

public class FixedFunction<V> implements ObjectFunctionModel<Object,V>
{
    private final V value;
    private final ObjectSpace resultSpace;
    
    public FixedFunction(V value)
    {
        // Without an explicit space, the result space is the singleton that holds value.
        this(value, Spaces.singleton(value));
    }

    public FixedFunction(V value, ObjectSpace resultSpace)
    {
        this.value = value;
        this.resultSpace = resultSpace;
    }
    
    public ObjectSpace getParameterSpace()
    {
        return Spaces.anything;
    }

    public ObjectSpace getResultSpace()
    {
        return resultSpace;
    }

    /**
     * The argument is ignored.
     */
    public V getResult(Object object)
    {
        return value;
    }

    public boolean isEditable()
    {
        return false;
    }

    public void updateResult(Object object, Object value)
    {
        // The constant cannot be replaced; isEditable reports false.
        throw new RuntimeException("Operation not supported");
    }

    /**
     * No events are ever fired, so listeners are not kept.
     */
    public void addObjectChangesListener(
        ObjectChangesListener<? super Object> l)
    {
    }

    public void removeObjectChangesListener(
        ObjectChangesListener<? super Object> l)
    {
    }

    public void addObjectTransferListener(ObjectTransferListener l)
    {
    }

    public void removeObjectTransferListener(ObjectTransferListener l)
    {
    }

    public ObjectTransferState getObjectTransferState()
    {
        return ObjectTransferState.READY;
    }
}
