/*
 * Declares a model that exposes the objects of one space as named slots, each with its own class
 * and editability, that can be read, written, or extracted as a function of the object.
 */
package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;

/**
 * Named slots of the objects of a space.
 */
public interface ObjectContentModel<O> extends ObjectChangesModel<O>, ObjectTransferModel {
    ObjectSpace getSpace();

    boolean containsSlot(String slot);

    Class getSlotClass(String slot);

    boolean isSlotEditable(String slot);

    Object getContent(O object, String slot) throws ResultUnavailableException;

    void setContent(O object, String slot, Object value);

    ObjectFunctionModel<? super O,?> extractSlot(String slot);
}
