/*
 * Keeps the union of two child set models that share one object space, seeding it from their
 * current objects and then listening to both. A new object is forwarded only if the union lacks
 * it, a removal only when neither child still holds the object, and a content change in either
 * child rebuilds the union from both.
 */
package torn.omea.gui.models.sets;

import java.util.HashSet;
import java.util.Set;

public class UnionSetModel < E > extends AbstractObjectSetModel < E > implements ObjectSetListener < E > 
{
	private final ObjectSetModel < ? extends E > first;
	private final ObjectSetModel < ? extends E > second;
	private final HashSet< E > union;
	
	public UnionSetModel( ObjectSetModel< ? extends E > first , ObjectSetModel< ? extends E > second )
	{ 
		super( first.getSpace() );
		assert first.getSpace().equals( second.getSpace() );
		union = new HashSet< E >();
		
		this.first = first;
		this.second = second;
		
		first.addObjectSetListener( this );
		second.addObjectSetListener( this );
		
		useAnotherTransfers( first );
		useAnotherTransfers( second );
		
		union.addAll( first.getObjects() );
		union.addAll( second.getObjects() );
	}

	protected Set <E> createObjects() 
	{
		return union;
	}
	
	public void resetAll() 
	{
		// just call both submodels to reset
		first.resetAll();
		second.resetAll();
	}

	public void startLazyLoading() 
	{ 
		first.startLazyLoading();
		second.startLazyLoading();
	}
	
	public void contentChanged()
	{
		union.clear();
		union.addAll( first.getObjects() );
		union.addAll( second.getObjects() );
		fireContentChanged();
	}
	
	public void objectInserted( E object )
	{
		if ( union.add( object ) ) fireObjectInserted( object );
	}

	public void objectRemoved( E object )
	{
		// With x in both children, removing it from the first leaves x in the union and fires
		// nothing, because the second child still contains it.
		if ( first.contains( object ) || second.contains( object ) ) assert union.contains( object );
		else 
		{
			boolean removed = union.remove( object );
			assert removed;
			fireObjectRemoved( object );
		}
	}
}
