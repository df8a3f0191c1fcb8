/*
 * Adapts another function model so that it yields the string form of that model's result. It keeps
 * the master's parameter space and follows the master's transfer state, since it extends
 * ObjectTransferSupport. The master's change events are relayed through an ObjectChangesSupport
 * that passes on only objects valid in the master's parameter space.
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
 * Converts objects to String.
 * Return null if object was null.
 */
public class ToStringFunction<K> extends ObjectTransferSupport implements ObjectFunctionModel<K,String > {
    private final ObjectChangesSupport<K> changesSupport;

    private final ObjectFunctionModel<? super K,?> master;

    public ToStringFunction(ObjectFunctionModel<K, ?> master) {
        this.master = master;
        this.changesSupport = new ObjectChangesSupport<K>(master.getParameterSpace());
        this.useAnotherTransfers(master);
        // changesSupport listens to the master, so only master changes that fall inside the
        // parameter space reach this model's listeners.
        master.addObjectChangesListener(changesSupport);
    }

    private static final ObjectSpace ANY_STRING = Spaces.javaClass(String.class);

    public ObjectSpace getParameterSpace() {
        return master.getParameterSpace();
    }

    public ObjectSpace getResultSpace() {
        return ANY_STRING;
    }

    public String getResult(K object) throws ResultUnavailableException {
        Object value = master.getResult(object);
        // A ResultUnavailableException from the master propagates unchanged; for example, an
        // Integer 42 becomes "42", and a null result stays null.
        return value != null ? value.toString() : null;
    }

    public boolean isEditable() {
        return false;
    }

    /**
     * Read-only: isEditable is false, so any attempt to update throws.
     */
    public void updateResult(K object, Object value) {
        throw new RuntimeException("Operation not supported");
    }

    public void addObjectChangesListener(ObjectChangesListener<? super K> l) {
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super K> l) {
        changesSupport.removeObjectChangesListener(l);
    }
}
