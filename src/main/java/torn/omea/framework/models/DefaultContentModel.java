/*
 * Gathers named slots, each backed by an ObjectFunctionModel, into one content model for objects
 * of type O. Reads, writes, result classes and editability are all delegated to the function
 * registered under the slot name. Every function's change events are passed into one shared
 * ObjectChangesSupport, and outside listeners subscribe to that support, so they hear about
 * changes from all slots in one place. The transfers of each function are joined into this model
 * while that function is registered.
 */
package torn.omea.framework.models;

import java.util.HashMap;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;

public class DefaultContentModel<O> extends ObjectTransferSupport implements ObjectContentModel<O>
{
    public DefaultContentModel(ObjectSpace space)
	{
        this.space=space;
		changesSupport=new ObjectChangesSupport<O>(space);
    }

	public ObjectSpace getSpace()
	{
        return space;
	}

	private final ObjectSpace space;
    private final HashMap<String,ObjectFunctionModel<? super O, ?>> slots=new HashMap<String,ObjectFunctionModel<? super O, ?>>();
    private final ObjectChangesSupport<O> changesSupport;

	/**
	 * @param id Slot identifier.
	 * @param function Object function made available for slot.
	 */

    public void add(String id, ObjectFunctionModel<? super O, ?> function)
	{
		ObjectFunctionModel<? super O, ?> old=slots.put(id,function);

		// if there was a function associated with that slot
		// we need to drop all that listeners and close transfers
		if (old!=null)
		{
			old.removeObjectChangesListener(changesSupport);
			dropAnotherTransfers(old);
		}

		// The shared support is attached only after any replaced function has been detached, so a
		// slot name never forwards events from two functions at once.
		function.addObjectChangesListener(changesSupport);

		useAnotherTransfers(function);
	}


	public boolean containsSlot(String id)
	{
		return slots.containsKey(id);
	}

	/**
	 * Returns class of values possible to store in function/slot
	 * under given identifier.
	 */

	public Class getSlotClass(String slot)
	{
		// The slot must already have been added, because slots.get returns null for an unknown
		// name; the same precondition holds for every lookup below.
		return slots.get(slot).getResultSpace().commonClass();
	}


	public boolean isSlotEditable(String slot)
	{
        return slots.get(slot).isEditable();
	}

	// operacje odczytu i uaktualniania

	public Object getContent(O object,String slot) throws ResultUnavailableException
	{
		return slots.get(slot).getResult(object);
	}

	public void setContent(O object,String slot,Object value)
	{
		slots.get(slot).updateResult(object,value);
	}

	public ObjectFunctionModel<? super O, ?> extractSlot(String slot)
	{
        return slots.get(slot);
	}


	/**
	 * Listeners get this through the same support that relays the functions' own events, so the
	 * two kinds of notice look the same to them.
	 */
	public void fireObjectChanged(O object)
	{
		changesSupport.objectChanged(object);
	}

	public void fireAllObjectsChanged()
	{
		changesSupport.allObjectsChanged();
	}


	public void addObjectChangesListener(ObjectChangesListener<? super O> l)
	{
		changesSupport.addObjectChangesListener(l);
	}

	public void removeObjectChangesListener(ObjectChangesListener<? super O> l)
	{
        changesSupport.removeObjectChangesListener(l);
	}
}
