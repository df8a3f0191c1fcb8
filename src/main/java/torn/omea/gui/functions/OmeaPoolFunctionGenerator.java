/*
 * Adapts Omea framework functions to ObjectFunctionModel over OmeaObjectId. Each convert call
 * wraps a function in an inner class that reads cached results through the generator's OmeaContext
 * and OmeaTracingSupport. When a needed object is not loaded, the wrapper asks the tracer to fetch
 * it and reports the result as UNAVAILABLE. Change listeners are kept by the tracer, which all
 * wrappers from one generator share.
 */
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.models.OmeaTracingSupport;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

public class OmeaPoolFunctionGenerator
{
    /**
     * Shared by every wrapper this generator creates; the tracer's space comes from the pool
     * passed to the constructor, not from each wrapped function's pool.
     */
    private final OmeaContext context;
    private final OmeaTracingSupport tracer;
    
    public OmeaPoolFunctionGenerator(OmeaPool pool, OmeaContext context)
    {
        this.context = context;
        this.tracer = new OmeaTracingSupport(Spaces.omeaPool(pool), context);
    }

    public ObjectFunctionModel<OmeaObjectId, Object> convert(OmeaFunctionModel function)
    {
        return new OmeaFunctionWrapper<Object>(function);
    }

    public <V> ObjectFunctionModel<OmeaObjectId, V> convert(
        OmeaFunctionModel function, Class<V> clazz)
    {
        // clazz only fixes the type V for the caller; it is not stored, and the result space still
        // comes from function.getResultClass().
        return new OmeaFunctionWrapper<V>(function);
    }
    
    public ObjectFunctionModel<OmeaObjectId, OmeaObjectId> convert(OmeaIdFunction function)
    {
        return new OmeaIdFunctionWrapper(function);
    }
    
    /**
     * Wraps a value-returning Omea function; cached results are cast to V without a runtime check.
     */
    private class OmeaFunctionWrapper<V> extends ObjectTransferSupport
        implements ObjectFunctionModel<OmeaObjectId,V>
    {
        private final OmeaFunctionModel function;
        
        public OmeaFunctionWrapper(OmeaFunctionModel function)
        {
            this.function = function;
        }

        public ObjectSpace getParameterSpace()
        {
            return Spaces.omeaPool(function.getPool());
        }

        public ObjectSpace getResultSpace()
        {
            return Spaces.javaClass(function.getResultClass());
        }

        public boolean isEditable()
        {
            return false;
        }

        @SuppressWarnings("unchecked")
		public V getResult(OmeaObjectId object) throws ResultUnavailableException
        {
            try
            {
                return (V)function.getCachedResult(context, object, tracer.getTracer(object));
            }
            catch (OmeaObjectUnavailableException e)
            {
                // The missing object is e.getObjectId(), which may differ from the requested
                // object. The tracer is asked to fetch it for the requested object and this
                // wrapper, and the caller then sees UNAVAILABLE, which Comparators.function, for
                // example, sorts apart from objects that have results.
                tracer.fetchObject(object, e.getObjectId(), this);
                throw new ResultUnavailableException(
                    ResultUnavailableException.Variant.UNAVAILABLE, e);
            }
            catch (OmeaObjectDoesNotExistException e)
            {
                // An object that does not exist yields NOT_EXIST, with no fetch request and
                // without the framework exception as cause.
                throw new ResultUnavailableException(
                    ResultUnavailableException.Variant.NOT_EXIST);
            }
        }

        /**
         * Writes are ignored; isEditable reports false.
         */
        public void updateResult(OmeaObjectId object, Object value)
        {
        }

        public void addObjectChangesListener(
            ObjectChangesListener<? super OmeaObjectId> l)
        {
            // Listeners go to the shared tracer, so listeners added through any wrapper from this
            // generator are all held in the same place.
            tracer.addObjectChangesListener(l);
        }

        public void removeObjectChangesListener(
            ObjectChangesListener<? super OmeaObjectId> l)
        {
            tracer.removeObjectChangesListener(l);
        }
    }
    
    /**
     * Follows the same flow as OmeaFunctionWrapper, for functions whose results are object ids:
     * the result space is the function's result pool and the cached result is cast to
     * OmeaObjectId.
     */
    private class OmeaIdFunctionWrapper extends ObjectTransferSupport
        implements ObjectFunctionModel<OmeaObjectId,OmeaObjectId>
    {
        private final OmeaIdFunction function;
        
        public OmeaIdFunctionWrapper(OmeaIdFunction function)
        {
            this.function = function;
        }

        public ObjectSpace getParameterSpace()
        {
            return Spaces.omeaPool(function.getPool());
        }

        public ObjectSpace getResultSpace()
        {
            return Spaces.omeaPool(function.getResultPool());
        }

        public boolean isEditable()
        {
            return false;
        }

        public OmeaObjectId getResult(OmeaObjectId object) throws ResultUnavailableException
        {
            try
            {
                return (OmeaObjectId)function.getCachedResult(context, object, tracer.getTracer(object));
            }
            catch (OmeaObjectUnavailableException e)
            {
                // As in OmeaFunctionWrapper, the missing object is fetched through the tracer and
                // the result is reported as UNAVAILABLE.
                tracer.fetchObject(object, e.getObjectId(), this);
                throw new ResultUnavailableException(
                    ResultUnavailableException.Variant.UNAVAILABLE, e);
            }
            catch (OmeaObjectDoesNotExistException e)
            {
                throw new ResultUnavailableException(
                    ResultUnavailableException.Variant.NOT_EXIST);
            }
        }

        public void updateResult(OmeaObjectId object, Object value)
        {
        }

        public void addObjectChangesListener(
            ObjectChangesListener<? super OmeaObjectId> l)
        {
            tracer.addObjectChangesListener(l);
        }

        public void removeObjectChangesListener(
            ObjectChangesListener<? super OmeaObjectId> l)
        {
            tracer.removeObjectChangesListener(l);
        }
    }
}
