/*
 * Chooses per object between two functions: the condition function's Boolean result decides
 * whether ifTrue or ifFalse supplies the value. Change notifications from all three inner
 * functions flow into one ObjectChangesSupport, which relays them to this function's listeners.
 * Transfer state is taken from all three functions as well, and the result cannot be edited.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;

public class ChoiceFunction<K,V> extends ObjectTransferSupport
    implements ObjectFunctionModel<K,V>
{
    /**
     * Registered as a listener on all three inner functions, so a change in the condition or in
     * either branch reaches this function's listeners.
     */
    private final ObjectChangesSupport<K> changesSupport;
    
    private final ObjectFunctionModel<K, Boolean> condition;
    
    private final ObjectFunctionModel<? super K, V> ifTrue;
    
    private final ObjectFunctionModel<? super K, V> ifFalse;

    public ChoiceFunction(
        ObjectFunctionModel<K,Boolean> condition,
        ObjectFunctionModel<? super K,V> ifTrue, ObjectFunctionModel<? super K,V> ifFalse)
    {
        this.condition = condition;
        this.ifTrue = ifTrue;
        this.ifFalse = ifFalse;
        
        // The parameter space comes from the condition; both branches accept any supertype of K,
        // so they can take every object the condition takes.
        changesSupport = new ObjectChangesSupport<K>(condition.getParameterSpace());

        useAnotherTransfers(condition);
        useAnotherTransfers(ifTrue);
        useAnotherTransfers(ifFalse);
        
        condition.addObjectChangesListener(changesSupport);
        ifTrue.addObjectChangesListener(changesSupport);
        ifFalse.addObjectChangesListener(changesSupport);
    }

    public ObjectSpace getParameterSpace()
    {
        return condition.getParameterSpace();
    }

    public ObjectSpace getResultSpace()
    {
        // The result space is that of ifTrue alone, even for objects routed to ifFalse.
        return ifTrue.getResultSpace();
    }

    public V getResult(K object) throws ResultUnavailableException
    {
        // Boolean.TRUE.equals treats FALSE and a null condition result alike, so null selects
        // ifFalse. A ResultUnavailableException from the condition or from the chosen branch
        // propagates to the caller, and the other branch is not evaluated.
        return Boolean.TRUE.equals(condition.getResult(object))
            ? ifTrue.getResult(object)
            : ifFalse.getResult(object);
    }

    public boolean isEditable()
    {
        return false;
    }

    public void updateResult(K object, Object value)
    {
        throw new RuntimeException("Operation not supported");
    }

    public void addObjectChangesListener(ObjectChangesListener<? super K> l)
    {
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super K> l)
    {
        changesSupport.removeObjectChangesListener(l);
    }
}
