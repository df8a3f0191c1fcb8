/*
 * Keeps a sorted list view of the objects in a set model, ordering each object by the value a
 * function model gives for it, compared with the given comparator. It listens to the set for
 * insertions and removals and to the function for value changes, and turns each into index-based
 * insert and remove events for its own list listeners. Two structures are kept in step: a sorted
 * ArrayList of Pair entries, searched by binary search, and a map from each object to its Pair, so
 * the key it was sorted by can be found again. Objects for which the function has no result are
 * left out of the list.
 */
package torn.omea.gui.models.lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.SortableModel;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;

public class SetBasedListModel<E> extends ObjectTransferSupport
	implements SortableModel<E>, ObjectListModel<E>, ObjectSetListener<E>, ObjectChangesListener<E>
{
	private final ObjectSetModel<E> root;
	private Comparator comparator;
	private ObjectFunctionModel<E, ?> function;

  /**
   * Ties an object to the key it had when it was inserted; the list is ordered by these Pairs, so
   * a key change only takes effect once the Pair is replaced.
   */
  private class Pair implements Comparable
  {
  	public final E object;
  	public final Object key;

  	public Pair( final E object, final Object key ) {
  		this.object = object;
  		this.key = key;
  	}

  	public int compareTo( final Object other ) {
  		final int result = comparator.compare( key, ((Pair) other).key );
  		if ( result != 0 )
  			return result;
  		// With equal keys the pairs' hash codes decide, giving two different objects with the same
  		// key a fixed relative order so that binary search can find the exact entry.
  		return hashCode() - other.hashCode(); // Specific order for equal keys
  	}

  }

  /**
   * Sorted by Pair.compareTo; the position of a Pair here is the index reported to list listeners.
   */
  private ArrayList<Comparable<Pair>> cTable = new ArrayList<Comparable<Pair>>(); // Pairs
  /**
   * Lookups must use the Pair stored here rather than a new one built from the current function
   * value, because that value may have changed since the object was inserted.
   */
  private HashMap<E, Pair> aToc = new HashMap<E, Pair>(); // Attributes to content

  public SetBasedListModel( final ObjectSetModel<E> root, final ObjectFunctionModel<E, ?> function, final Comparator comparator ) {
  	this.root = root;
  	this.comparator = comparator;
  	this.function = function;
  	function.addObjectChangesListener( this );
		useAnotherTransfers( root );
		useAnotherTransfers( function );

		// Fills the list from the set's current contents before the set listener is attached
		// below.
		refreshAll();

  	root.addObjectSetListener( this );
  }

  /**
   * Changes the sort key: detaches from the old function, attaches to the new one, then rebuilds
   * the whole list with a content-changed event followed by one insertion per object.
   */
  public void sortUsingModels( final ObjectFunctionModel<E, ?> function, final Comparator comparator ) {
		this.function.removeObjectChangesListener( this );
		dropAnotherTransfers( this.function );

  	this.function = function;
		this.function.addObjectChangesListener( this );
		useAnotherTransfers( function );

  	this.comparator = comparator;

  	refreshAll();
  }

	public void dispose() {
		dropAnotherTransfers( root );
		dropAnotherTransfers( function );
		function.removeObjectChangesListener( this );
		root.removeObjectSetListener( this );
	}

  /**
   * Listeners first see contentChanged on an emptied list, then one objectInserted event per
   * object as the list is refilled.
   */
  private void refreshAll() {
		cTable.clear();
		aToc.clear();
  	fireContentChanged();
  	for ( final E o : root.getObjects() )
  		addObject( o );
  }

	private void removeObject( final E object ) {
		// object removed from set
		final Pair pair = aToc.get( object );
		if ( pair == null ) return;
		// Searching with the stored Pair finds its true position even if the function's value for
		// the object has changed since.
		final int index = Collections.binarySearch( cTable, pair );
		cTable.remove( index );
		aToc.remove( pair.object );
		fireObjectRemoved( index, object );
	}

  private void addObject( final E object ) {
		// object added to set
		final Object value;
		try {
			value = function.getResult( object );
		}
		catch ( ResultUnavailableException e ) {
			// object has no key attribute to sort with
			return;
		}

		Pair pair = aToc.get( object );
		if ( pair != null )
			return; // already listed

		pair = new Pair( object, value );
		aToc.put( object, pair );
		// For an absent entry binarySearch returns minus the insertion point minus one, so a
		// result of -3 gives index 2.
		final int index = -Collections.binarySearch( cTable, pair ) - 1;
		cTable.add( index, pair );
		fireObjectInserted( index, object );
	}

	/**
	 * Re-sorts an object whose key may have changed: its old entry is removed using the stored
	 * Pair, then it is re-inserted under a freshly computed key. Listeners get a remove and an
	 * insert event even when the position ends up the same.
	 */
	private void moveObject( final E object ) {
		final Pair pair = aToc.get( object );
		if ( pair != null ) {
			final int index = Collections.binarySearch( cTable, pair );
			cTable.remove( index );
			aToc.remove( pair.object );
			fireObjectRemoved( index, object );
		}
		// An object that is no longer in the set stays removed from the list.
		if ( !root.contains( object ) )
			return;
		try {
			final Object value = function.getResult( object );
			final Pair newPair = new Pair( object, value );
			aToc.put( object, newPair );
			final int index = -Collections.binarySearch( cTable, newPair ) - 1;
			cTable.add( index, newPair );
			fireObjectInserted( index, object );
		}
		catch ( ResultUnavailableException e ) {
			// object has no key attribute any more, so it stays out of the list
		}
	}

	// ObjectSetListener implementation

	public void objectInserted( final E object ) {
		addObject( object );
	}

	public void objectRemoved( final E object ) {
		removeObject( object );
	}

	// ObjectListModel implementation

	public int getObjectCount() {
		return cTable.size();
	}

	public E getObject( final int index ) {
		// An out-of-range index gives null instead of throwing.
		if ( index < 0 || index >= cTable.size() )
			return null;
		return ((Pair) cTable.get( index )).object;
	}

	public int getIndex( final Object object ) {
		final Pair pair = aToc.get( object );
		if ( pair == null )
			return -1;
		// Objects that are not listed give -1; otherwise the position of their stored Pair.
		return Collections.binarySearch( cTable, pair );
	}

  private final ArrayList<ObjectListListener<? super E>> listeners = new ArrayList<ObjectListListener<? super E>>( 2 );

  public void addObjectListListener( final ObjectListListener<? super E> listener ) {
  	listeners.add( listener );
  }

  public void removeObjectListListener( final ObjectListListener<? super E> listener ) {
  	// Removing a listener that was never added throws a RuntimeException.
  	if ( !listeners.remove( listener ) )
  		throw new RuntimeException( "Listener has not been registered: " + listener );
  }

	private void fireContentChanged() {
		for ( final ObjectListListener<? super E> listener : listeners )
			listener.contentChanged( this );
	}

	private void fireObjectInserted( final int index, final E object ) {
		for ( final ObjectListListener<? super E> listener : listeners )
			listener.objectInserted( this, index, object );
	}

	private void fireObjectRemoved( final int index, final E object ) {
		for ( final ObjectListListener<? super E> listener : listeners )
			listener.objectRemoved( this, index, object );
	}

	// ObjectChangesListener implementation

	public void objectChanged( final E object ) {
		// Change events for objects outside the function's parameter space are ignored.
		if ( function.getParameterSpace().isValid( object ) )
			moveObject( object );
	}

	public void allObjectsChanged() {
		// Any change to all of the function's values forces a full rebuild.
		refreshAll();
	}

	public void contentChanged() {
		refreshAll();
	}


}
