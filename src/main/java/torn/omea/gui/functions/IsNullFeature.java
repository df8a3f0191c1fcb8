/*
 * Derives a read-only Boolean function that is true when a wrapped function's result for an object
 * is null. It shares the wrapped function's parameter space and transfer state and relays its
 * change notifications through its own ObjectChangesSupport.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

public class IsNullFeature<O> extends ObjectTransferSupport
    implements ObjectFunctionModel<O, Boolean>
{
    private final ObjectChangesSupport<O> changesSupport;
    private final ObjectFunctionModel<O,?> function;
    
    public IsNullFeature(ObjectFunctionModel<O,?> function)
    {
        this.function = function;
        
        changesSupport = new ObjectChangesSupport<O>(function.getParameterSpace());
        // Any change to the wrapped result may change the null test, so the wrapped function's
        // notifications are forwarded to this function's listeners.
        function.addObjectChangesListener(changesSupport);
        
        useAnotherTransfers(function);
    }

    public ObjectSpace getParameterSpace()
    {
        return function.getParameterSpace();
    }

    public ObjectSpace getResultSpace()
    {
        return Spaces.javaClass(Boolean.class);
    }

    public Boolean getResult(O object) throws ResultUnavailableException
    {
        // An unavailable wrapped result does not count as null; the ResultUnavailableException
        // propagates to the caller.
        return function.getResult(object) == null;
    }

    public boolean isEditable()
    {
        return false;
    }

    public void updateResult(O object, Object value)
    {
        throw new RuntimeException("Operation not supported");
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
