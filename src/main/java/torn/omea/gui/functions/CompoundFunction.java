/*
 * Combines several object functions into one that answers each object with the first function
 * whose parameter space accepts it. The constructor builds the parameter and result spaces as
 * unions of the parts' spaces. It also registers one ObjectChangesSupport on every part, so change
 * events from any part reach the listeners added here. The result is read-only: isEditable is
 * false and updateResult always throws.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

/**
 * The first of the functions whose parameter space holds the object answers.
 * An object that none of them takes has no result (NOT_EXIST).
 */
public class CompoundFunction<X,Y> extends ObjectTransferSupport implements ObjectFunctionModel<X,Y>
{
    /**
     * Order matters: where parameter spaces overlap, the earlier function takes precedence.
     */
    private final ObjectFunctionModel<? super X, ? extends Y>[] functions;

    private final ObjectSpace parameterSpace;

    private final ObjectSpace resultSpace;

    private final ObjectChangesSupport<X> changesSupport;

    public CompoundFunction(ObjectFunctionModel<? super X, ? extends Y>... functions)
    {
        this.functions = functions;
        ObjectSpace[] parameterSpaces = new ObjectSpace[functions.length];
        ObjectSpace[] resultSpaces = new ObjectSpace[functions.length];
        for (int i = 0; i < functions.length; i++)
        {
            parameterSpaces[i] = functions[i].getParameterSpace();
            resultSpaces[i] = functions[i].getResultSpace();
        }
        // An object is a valid parameter when any part accepts it; getResult then checks the parts
        // again, one by one.
        parameterSpace = Spaces.union(parameterSpaces);
        resultSpace = Spaces.union(resultSpaces);
        changesSupport = new ObjectChangesSupport<X>(parameterSpace);
        // The shared changesSupport listens to every part, so a change reported by any part is
        // passed on to this function's listeners.
        for (ObjectFunctionModel<? super X, ? extends Y> function : functions)
        {
            useAnotherTransfers(function);
            function.addObjectChangesListener(changesSupport);
        }
    }

    public ObjectSpace getParameterSpace()
    {
        return parameterSpace;
    }

    public ObjectSpace getResultSpace()
    {
        return resultSpace;
    }

    public Y getResult(X object) throws ResultUnavailableException
    {
        // Example: with parts over javaClass(Integer) and anything, 5 goes to the first and "a" to
        // the second; null goes to the first too, since javaClass spaces accept null. A
        // ResultUnavailableException from the chosen part propagates, and later parts are not
        // tried.
        for (ObjectFunctionModel<? super X, ? extends Y> function : functions)
            if (function.getParameterSpace().isValid(object))
                return function.getResult(object);
        // Reached only when no part accepts the object, or when there are no parts at all.
        throw new ResultUnavailableException(ResultUnavailableException.Variant.NOT_EXIST);
    }

    public boolean isEditable()
    {
        return false;
    }

    /**
     * Callers are expected to check isEditable, which is false, before calling this.
     */
    public void updateResult(X object, Object value)
    {
        throw new RuntimeException("Operation not supported");
    }

    public void addObjectChangesListener(ObjectChangesListener<? super X> l)
    {
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super X> l)
    {
        changesSupport.removeObjectChangesListener(l);
    }
}
