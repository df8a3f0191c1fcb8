package torn.omea.framework.models;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.sets.ObjectSetModel;

/**
 *
 * This function model is a connector between pure omea objects definitions of functions
 * and omea-to-gui bridge for those functions. It is very GUI related as it Adds GUI rooted
 * facilities to tell model user about changes and properly initiates missing objects
 * retrieve. Also it handles omea specific object accession tracing.
 *
 */
public class OmeaToFunctionBridge<V> extends ObjectTransferSupport implements ObjectFunctionModel<OmeaObjectId, V> {
  private final OmeaContext context;
  private final OmeaFunctionModel exp;
  private final boolean editable;
  private final OmeaFunctionSupport tracingSupport;

  public OmeaToFunctionBridge(ObjectSetModel<OmeaObjectId> objects, OmeaContext context, OmeaFunctionModel exp) {
    this(objects, context, exp, false);
  }

  public OmeaToFunctionBridge(ObjectSetModel<OmeaObjectId> objects, OmeaContext context, OmeaFunctionModel exp, boolean editable) {
    this.exp = exp;
    this.editable = editable;
    this.context = context;
    // Each bridge has its own tracing support over the given set. Its transfer state is merged
    // into this bridge, so fetches started by getResult show up here.
    tracingSupport = new OmeaFunctionSupport(objects, context);
    useAnotherTransfers(tracingSupport);
  }

  public ObjectSpace getParameterSpace() {
    return Spaces.omeaPool(exp.getPool());
  }

  public ObjectSpace getResultSpace() {
    return Spaces.javaClass(exp.getResultClass());
  }

  /**
   * Computes with the tracer for id so accessed objects are recorded. A missing object starts an
   * asynchronous fetch and gives UNAVAILABLE. When the fetch ends, id is fired changed so callers
   * ask again. A nonexistent object gives NOT_EXIST without a fetch.
   */
  public V getResult(OmeaObjectId id) throws ResultUnavailableException {
    try {
      // Unchecked cast: the value is expected to match exp.getResultClass().
      return (V) exp.getCachedResult(context, id, tracingSupport.getTracer(id));
    } catch (OmeaObjectUnavailableException e) {
      tracingSupport.fetchObject(id, e.getObjectId());
      throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE, e);
    } catch (OmeaObjectDoesNotExistException e) {
      throw new ResultUnavailableException(ResultUnavailableException.Variant.NOT_EXIST);
    }
  }

  public boolean isEditable() {
    return editable;
  }

  /**
   * This bridge does not write results back, so this method does nothing.
   */

  public void updateResult(OmeaObjectId object, Object value) {

  }

  public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
    tracingSupport.addObjectChangesListener(l);
  }

  public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
    tracingSupport.removeObjectChangesListener(l);
  }

}
