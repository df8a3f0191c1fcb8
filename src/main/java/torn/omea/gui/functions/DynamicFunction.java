/*
 * Abstract base for read-only functions whose subclasses compute the results and supply the
 * parameter space. The class is itself an ObjectChangesListener, so it can be registered on other
 * models and pass their notifications on to its own listeners.
 */
package torn.omea.gui.functions;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;

public abstract class DynamicFunction<K,V>
    extends ObjectTransferSupport
      implements ObjectFunctionModel<K,V>, ObjectChangesListener<Object>
{
    /**
     * Created on first use by any of the four methods below, so the subclass's getParameterSpace
     * is not called from this constructor before the subclass has initialized its fields.
     */
    private ObjectChangesSupport<K> changesSupport;

    protected DynamicFunction()
    {
    }

    public boolean isEditable()
    {
        return false;
    }

    public void updateResult(K object, Object value)
    {
        throw new RuntimeException("Operation not supported");
    }

    public void allObjectsChanged()
    {
        if (changesSupport == null)
            changesSupport = new ObjectChangesSupport<K>(getParameterSpace());

        changesSupport.allObjectsChanged();
    }

    public void objectChanged(Object object)
    {
        if (changesSupport == null)
            changesSupport = new ObjectChangesSupport<K>(getParameterSpace());
        
        // Received objects are passed on as K with no runtime check, because the generic cast is
        // erased.
        changesSupport.objectChanged((K)object);
    }

    public void addObjectChangesListener(ObjectChangesListener<? super K> l)
    {
        if (changesSupport == null)
            changesSupport = new ObjectChangesSupport<K>(getParameterSpace());
        
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super K> l)
    {
        if (changesSupport == null)
            changesSupport = new ObjectChangesSupport<K>(getParameterSpace());
        
        changesSupport.removeObjectChangesListener(l);
    }
}
