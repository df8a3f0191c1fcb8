/*
 * Concatenates several object lists into one read view: index lookups walk the lists in order,
 * subtracting or adding their sizes. One listener object is registered on every inner list. It
 * relays each event to this model's listeners, with the inner index shifted by the sizes of the
 * lists in front of the source.
 */
package torn.omea.gui.models.lists;

import java.util.ArrayList;

import torn.omea.gui.models.ObjectTransferSupport;

/**
 * Shows its lists one after another; their events are passed on with the indexes shifted.
 */
public class CompoundListModel<T> extends ObjectTransferSupport implements ObjectListModel<T>
{
	private final ObjectListModel<? extends T>[] lists;

	public CompoundListModel( final ObjectListModel<? extends T>... lists ) {
		this.lists = lists;
		// Shared by all inner lists; the src argument tells which list fired.
		final ObjectListListener<Object> listener = new ObjectListListener<Object>() {
			public void contentChanged( final ObjectListModel src ) {
				fireContentChanged();
			}

			@SuppressWarnings("unchecked")
			public void objectInserted( final ObjectListModel src, final int index, final Object obj ) {
				// Example: with lists of sizes 3 and 2, an insert at index 1 of the second list is
				// passed on at 3 + 1 = 4. The shift uses the earlier lists' current counts, which
				// a change in src does not alter.
				for ( final ObjectListListener<? super T> l : listeners )
					l.objectInserted( CompoundListModel.this, getOffset( src ) + index, (T) obj );
			}

			@SuppressWarnings("unchecked")
			public void objectRemoved( final ObjectListModel src, final int index, final Object obj ) {
				for ( final ObjectListListener<? super T> l : listeners )
					l.objectRemoved( CompoundListModel.this, getOffset( src ) + index, (T) obj );
			}
		};
		for ( final ObjectListModel<? extends T> list : lists ) {
			useAnotherTransfers( list );
			list.addObjectListListener( listener );
		}
	}

	/**
	 * src must be one of the lists. The sum stops at its first occurrence, so a list added twice
	 * always takes the earlier position.
	 */
	private int getOffset( final ObjectListModel list ) {
		int offset = 0;
		for ( int i = 0; lists[i] != list; i++ )
			offset += lists[i].getObjectCount();
		return offset;
	}

	public int getObjectCount() {
		int count = 0;
		for ( final ObjectListModel<? extends T> list : lists )
			count += list.getObjectCount();
		return count;
	}

	public T getObject( int index ) {
		// A negative index and any index past the total both give null rather than an exception.
		if ( index < 0 )
			return null;
		for ( final ObjectListModel<? extends T> list : lists ) {
			final int count = list.getObjectCount();
			if ( index < count )
				return list.getObject( index );
			// Example: with sizes 3 and 2, index 4 skips the first list and becomes index 1 of the
			// second.
			index -= count;
		}
		return null;
	}

	public int getIndex( final Object object ) {
		int offset = 0;
		for ( final ObjectListModel<? extends T> list : lists ) {
			// The first list that contains the object wins, so a duplicate in a later list is
			// never reported.
			final int index = list.getIndex( object );
			if ( index >= 0 )
				return offset + index;
			offset += list.getObjectCount();
		}
		return -1;
	}

	/**
	 * Field initializers run before the constructor body, so this list exists before any inner
	 * list can fire.
	 */
	private final ArrayList<ObjectListListener<? super T>> listeners = new ArrayList<ObjectListListener<? super T>>( 2 );

	public void addObjectListListener( final ObjectListListener<? super T> listener ) {
		listeners.add( listener );
	}

	public void removeObjectListListener( final ObjectListListener<? super T> listener ) {
		// Unlike add, removal is strict: a listener that is not registered raises an exception.
		if ( !listeners.remove( listener ) )
			throw new RuntimeException( "Listener has not been registered: " + listener );
	}

	private void fireContentChanged() {
		for ( final ObjectListListener<? super T> l : listeners )
			l.contentChanged( this );
	}
}
