/*
 * Wraps framework function models as GUI function models that all take their parameter space,
 * change listeners and object fetching from one shared OmeaFunctionSupport. Each result is read
 * from the function's cache with a tracer for the parameter object, so that support can trace the
 * objects the result touched. An object that is not loaded yet is handed to the support for
 * fetching and reported as ResultUnavailableException UNAVAILABLE; an object that does not exist
 * is reported as NOT_EXIST. Every returned model reports transfer state from one
 * ObjectTransferSupport that follows the trace support, so they share transfer listeners and
 * state.
 */
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.models.OmeaFunctionSupport;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.OmeaPoolSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

/**
 *
 * Trace all objects touched by omea function.
 *
 * Rethrow OmeaObjectUnavailableException as ResultUnavailableException(UNAVAILABLE)
 *
 */
public class OmeaToObjectFunctionConverter {
    private final OmeaContext context;
    /**
     * Shared by every model this converter returns; it supplies the parameter space, per-object
     * tracers, fetching and change listeners.
     */
    private final OmeaFunctionSupport traceSupport;
    /**
     * Follows traceSupport's transfers; each returned model delegates transfer state and transfer
     * listeners here.
     */
    private final ObjectTransferSupport transferSupport;

    public OmeaToObjectFunctionConverter(OmeaObjectSetModel holdObjects, OmeaContext context) {
        this.context = context;
        this.traceSupport = new OmeaFunctionSupport(holdObjects, context);
        this.transferSupport = new ObjectTransferSupport();
        // If traceSupport is already WAITING at this point, useAnotherTransfers counts its open
        // transfer, so transferSupport also starts out WAITING.
        transferSupport.useAnotherTransfers(traceSupport);
    }

    /**
     * The cast assumes traceSupport's space is an OmeaPoolSpace; any other space throws
     * ClassCastException here and in the two methods below.
     */
    public ObjectFunctionModel<OmeaObjectId,Object> key() {
        return convert(OmeaFunctions.key( ((OmeaPoolSpace)traceSupport.getSpace()).getPool() ) );
    }

    public ObjectFunctionModel<OmeaObjectId,Object> attribute(String attribute) {
        return convert(OmeaFunctions.attribute( ((OmeaPoolSpace)traceSupport.getSpace()).getPool() ,  attribute ));
    }

    /**
     * The declared return type means this call resolves to the OmeaIdFunction overload of convert,
     * so results are ids in the referenced pool's space.
     */
    public ObjectFunctionModel<OmeaObjectId,OmeaObjectId> reference(String reference) {
        return convert(OmeaFunctions.reference( ((OmeaPoolSpace)traceSupport.getSpace()).getPool() , reference ));
    }

    /**
     * The result space is derived from the function's result class, and the model is read-only.
     */
    public ObjectFunctionModel<OmeaObjectId,Object> convert(final OmeaFunctionModel function) {
        return new ObjectFunctionModel<OmeaObjectId,Object>() {
            public ObjectSpace getParameterSpace() {
                return traceSupport.getSpace();
            }
            public ObjectSpace getResultSpace() {
                return Spaces.javaClass(function.getResultClass());
            }
            public boolean isEditable() {
                return false;
            }
            public Object getResult(OmeaObjectId object) throws ResultUnavailableException {
                try {
                    // The tracer for this parameter object is passed in so that the objects read
                    // while computing the result are traced against it.
                    return function.getCachedResult(context, object, traceSupport.getTracer(object));
                } catch (OmeaObjectUnavailableException e) {
                    // Before reporting UNAVAILABLE, the missing object named by the exception is
                    // requested on behalf of the parameter object; the original exception is kept
                    // as the cause.
                    traceSupport.fetchObject(object, e.getObjectId());
                    throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE, e);
                } catch (OmeaObjectDoesNotExistException e) {
                    // NOT_EXIST is thrown without a cause.
                    throw new ResultUnavailableException(ResultUnavailableException.Variant.NOT_EXIST);
                }
            }
            // Values are ignored because isEditable is false.
            public void updateResult(OmeaObjectId object, Object value) {
            }

            public ObjectTransferState getObjectTransferState() {
                return transferSupport.getObjectTransferState();
            }
            public void addObjectTransferListener(ObjectTransferListener l) {
                transferSupport.addObjectTransferListener(l);
            }
            public void removeObjectTransferListener(ObjectTransferListener l) {
                transferSupport.removeObjectTransferListener(l);
            }
            public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
                traceSupport.addObjectChangesListener(l);
            }
            public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
                traceSupport.removeObjectChangesListener(l);
            }
        };
    }

    /**
     * Same behaviour as the general overload, except the result space is the pool the id function
     * points into.
     */
    public ObjectFunctionModel<OmeaObjectId,OmeaObjectId> convert(final OmeaIdFunction function) {
        return new ObjectFunctionModel<OmeaObjectId,OmeaObjectId>() {
            public ObjectSpace getParameterSpace() {
                return traceSupport.getSpace();
            }
            public ObjectSpace getResultSpace() {
                return Spaces.omeaPool(function.getResultPool());
            }
            public boolean isEditable() {
                return false;
            }
            public OmeaObjectId getResult(OmeaObjectId object) throws ResultUnavailableException {
                try {
                    // The cached value is cast to an id, so a non-id result throws
                    // ClassCastException instead of ResultUnavailableException.
                    return (OmeaObjectId) function.getCachedResult(context, object, traceSupport.getTracer(object));
                } catch (OmeaObjectUnavailableException e) {
                    traceSupport.fetchObject(object, e.getObjectId());
                    throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE, e);
                } catch (OmeaObjectDoesNotExistException e) {
                    throw new ResultUnavailableException(ResultUnavailableException.Variant.NOT_EXIST);
                }
            }
            public void updateResult(OmeaObjectId object, Object value) {
            }

            public ObjectTransferState getObjectTransferState() {
                return transferSupport.getObjectTransferState();
            }
            public void addObjectTransferListener(ObjectTransferListener l) {
                transferSupport.addObjectTransferListener(l);
            }
            public void removeObjectTransferListener(ObjectTransferListener l) {
                transferSupport.removeObjectTransferListener(l);
            }
            public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
                traceSupport.addObjectChangesListener(l);
            }
            public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
                traceSupport.removeObjectChangesListener(l);
            }
        };
    }
}
