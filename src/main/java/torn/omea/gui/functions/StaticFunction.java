/*
 * Base for read-only GUI functions whose results never change. It keeps the parameter and result
 * spaces and reports itself as not editable. It drops every change listener, because no change
 * event is ever fired, so a subclass only has to supply getResult.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;

/**
 * A read-only function whose results never change; subclasses give getResult.
 */
public abstract class StaticFunction<O,V> extends ObjectTransferSupport
    implements ObjectFunctionModel<O,V>
{
    private final ObjectSpace parameterSpace;

    private final ObjectSpace resultSpace;

    protected StaticFunction(ObjectSpace parameterSpace, ObjectSpace resultSpace)
    {
        this.parameterSpace = parameterSpace;
        this.resultSpace = resultSpace;
    }

    public ObjectSpace getParameterSpace()
    {
        return parameterSpace;
    }

    public ObjectSpace getResultSpace()
    {
        return resultSpace;
    }

    public boolean isEditable()
    {
        return false;
    }

    /**
     * Always throws, whatever the arguments. Callers that check isEditable first never reach this.
     */
    public void updateResult(O object, Object value)
    {
        throw new RuntimeException("Operation not supported");
    }

    /**
     * The listener is neither stored nor notified, since the results never change.
     */
    public void addObjectChangesListener(ObjectChangesListener<? super O> l)
    {
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super O> l)
    {
    }
}
