/*
 * Presents one fixed object both as a one-element object space and as a content model whose named
 * slots hold fixed values filled in through add. The content never changes, so listener
 * registration does nothing, and the inherited transfer state stays READY unless its transfer
 * methods are called.
 */
package torn.omea.gui.models;

import java.util.HashMap;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.functions.FixedFunction;
import torn.omea.utils.JavaUtils;

public class SingletonPresentation<O> extends ObjectTransferSupport implements ObjectContentModel<O>, ObjectSpace {
    private O singleton;

    public SingletonPresentation(O singleton) {
        this.singleton = singleton;
    }

    public ObjectSpace getSpace() {
        return this;
    }

    public boolean isValid(Object object) {
        return JavaUtils.eq(singleton, object);
    }

    public Class<? extends Object> commonClass() {
        // Throws NullPointerException when the singleton is null.
        return singleton.getClass();
    }

    private final HashMap<String,Object> slots = new HashMap<String, Object>();

    /**
     * Adding an existing id replaces its value.
     */
    public void add(String id, Object value) {
        slots.put(id, value);
    }

    public boolean containsSlot(String id) {
        return slots.containsKey(id);
    }

    public Class getSlotClass(String slot) {
        // An unknown slot, or a slot holding null, throws NullPointerException.
        return slots.get(slot).getClass();
    }

    public boolean isSlotEditable(String slot) {
        return false;
    }

    public Object getContent(O object, String slot) throws ResultUnavailableException {
        // The assert runs only when assertions are enabled; otherwise any object reads the
        // singleton's slots, and an unknown slot yields null.
        assert JavaUtils.eq(object, singleton);
        return slots.get(slot);
    }

    public void setContent(O object, String slot, Object value) {
        throw new RuntimeException("Operation not supported");
    }

    public ObjectFunctionModel<? super O,? extends Object> extractSlot(String slot) {
        // The slot's value is captured at this call, so a later add for the same slot does not
        // affect the returned function.
        return new FixedFunction<>(slots.get(slot));
    }

    public void addObjectChangesListener(ObjectChangesListener<? super O> l) {
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super O> l) {
    }
}
