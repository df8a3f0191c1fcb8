package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;

/**
 * A function from the objects of the parameter space to the objects of the result space.
 */
public interface ObjectFunctionModel<P,R> extends ObjectChangesModel<P>, ObjectTransferModel {
    ObjectSpace getParameterSpace();

    ObjectSpace getResultSpace();

    R getResult(P object) throws ResultUnavailableException;

    boolean isEditable();

    void updateResult(P object, Object value);
}
