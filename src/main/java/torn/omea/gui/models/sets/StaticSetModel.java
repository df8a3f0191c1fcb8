package torn.omea.gui.models.sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import torn.omea.gui.ObjectSpace;

/**
 * Implements a set of objects with no spontaneous changes; the content is set
 * by hand. The implementation contains the objects in a HashSet.
 *
 * @see torn.omea.gui.models.sets.ObjectSetModel
 * @see torn.omea.gui.models.sets.ObjectSetListener
 * @see torn.omea.framework.models.OmeaObjectSetModel
 */
public class StaticSetModel < O > extends AbstractObjectSetModel < O > 
{
	public StaticSetModel( ObjectSpace space )
	{
		super( space );
		objects = new HashSet< O >();
	}
	
	/**
	 * The initial objects are copied into the model's own set, so later changes to that collection
	 * do not show.
	 */
	public StaticSetModel( ObjectSpace space , Collection< O > initial )
	{
		super( space );
		objects = new HashSet< O >( initial );
	}

	private final HashSet< O > objects;

	/**
	 * Nothing to load, since content is only set by hand.
	 */
	public void startLazyLoading()
	{
	}
	
	public void setContent( Collection< O > elements )
	{
		objects.clear();
		objects.addAll( elements );
		fireContentChanged();
	}

	public void setEmptyContent()
	{
		objects.clear();
		fireContentChanged();
	}

	/**
	 * Does nothing, so content set by hand survives a reset.
	 */
	public void resetAll()
	{
	}
	
	public void addObject( O object )
	{
		if ( objects.add( object ) ) fireObjectInserted( object );
	}

	public void removeObject( O object )
	{
		if ( objects.remove( object ) ) fireObjectRemoved( object );
	}
	
	protected Set< O > createObjects()
	{
		return objects;
	}
}
