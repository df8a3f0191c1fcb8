/*
 * Presents read-only slot contents for OmeaObjectId values, where each slot holds either an
 * OmeaFunctionModel or an ObjectFunctionModel in one untyped map. Every lookup checks the
 * handler's type with instanceof and takes the matching path. OmeaFunctionModel slots are read
 * from the context's cache. When a needed object is not cached, the shared OmeaFunctionSupport is
 * asked to fetch it, and the read reports the result as unavailable. Change notices from
 * ObjectFunctionModel slots are forwarded through the same support that outside listeners
 * subscribe to.
 */
package torn.omea.framework.models;

import java.util.HashMap;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.sets.ObjectSetModel;

public class OmeaContentModel extends ObjectTransferSupport implements ObjectContentModel<OmeaObjectId>
{
    public OmeaContentModel(ObjectSetModel<OmeaObjectId> holdObjects,OmeaContext context)
	{
        this.context=context;
		// The support is built over the held objects and the context, and its transfers become
		// this model's transfers.
		support=new OmeaFunctionSupport(holdObjects,context);
		useAnotherTransfers(support);
	}
  
    private final HashMap slots=new HashMap();
	private final OmeaContext context;
	private final OmeaFunctionSupport support;

	/**
	 * Add a slot whose values are determined as a function of OmeaObjectId.
	 * Every such function is determined by OmeaFunctionModel.
	 */

	public void add(String id,OmeaFunctionModel function)
	{
		// No change listener is attached to this kind of slot; its values are only read through
		// getCachedResult with a tracer from the support.
		slots.put(id,function);
	}

	/**
	 * Add a slot whose values are determined by
	 * ObjectFunctionModel based on OmeaObjectId values.
	 */


	public void add(String id,ObjectFunctionModel function)
	{
		slots.put(id,function);

        // Each change is handed to the support, which casts the object to OmeaObjectId, so the
        // function must report only ids.
        function.addObjectChangesListener(new ObjectChangesListener()
		{
			public void objectChanged(Object object)
			{
				support.fireObjectChanged((OmeaObjectId)object);
			}

			public void allObjectsChanged()
			{
				support.fireAllObjectsChanged();
			}
		});
	}

	public boolean containsSlot(String id)
	{
		return slots.containsKey(id);
	}


	public ObjectSpace getSpace()
	{
		return support.getSpace();
	}

	/**
	 * Returns class of values possible to store in function/slot
	 * under given identifier.
	 */

	public Class getSlotClass(String slot)
	{
		Object handler=slots.get(slot);

		if (handler instanceof OmeaFunctionModel)
			return ((OmeaFunctionModel)handler).getResultClass();

        return ((ObjectFunctionModel)handler).getResultSpace().commonClass();
	}

	/**
	 * True, if modification of values under a given slot is allowed.
	 */


	public boolean isSlotEditable(String slot)
	{
		// This is always false, which is why setContent ignores its value and why the bridges
		// built in extractSlot are not editable.
		return false;
	}

	// operacje odczytu i uaktualniania

	public Object getContent(OmeaObjectId id,String slot) throws ResultUnavailableException
	{
		Object handler=slots.get(slot);

		if (handler instanceof OmeaFunctionModel)
		{
			try
			{
				return ((OmeaFunctionModel)handler).getCachedResult(context,id,support.getTracer(id));
			}
			catch(OmeaObjectUnavailableException ex)
			{
				// For example, if the slot for object A needs object B and B is not cached, the
				// exception names B. Then fetchObject(A, B) asks for B, and the caller gets
				// UNAVAILABLE so it can read again later.
				support.fetchObject(id,ex.getObjectId());
				throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE,ex);
			}
			catch(OmeaObjectDoesNotExistException ex)
			{
				throw new ResultUnavailableException(ResultUnavailableException.Variant.NOT_EXIST);
			}
		}
		else
		{
			return ((ObjectFunctionModel)handler).getResult(id);
		}
	}

	public void setContent(OmeaObjectId object,String slot,Object value)
	{

	}

	// Konwesja modelu slotu OMEA na standardowy model
	// obiektowy GUI


    public ObjectFunctionModel<OmeaObjectId,?> extractSlot(String slot)
	{
		Object handler=slots.get(slot);

		// A new bridge is made on each call, over the support's object set.
		if (handler instanceof OmeaFunctionModel)
			return new OmeaToFunctionBridge(support.getObjects(),context,(OmeaFunctionModel)handler,isSlotEditable(slot));
		else
			return (ObjectFunctionModel)handler;
	}

	// listeners

	public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l)
	{
		support.addObjectChangesListener(l);
	}

	public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l)
	{
		support.removeObjectChangesListener(l);
	}
}
