/*
 * Presents one fixed object as a one-element list that never fires events.
 */
package torn.omea.gui.models.lists;

import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.utils.JavaUtils;

/**
 * A list of one fixed object; it never changes.
 */
public class SingletonList<T> extends ObjectTransferSupport implements ObjectListModel<T>
{
	private final T singleton;

	public SingletonList( final T singleton ) {
		this.singleton = singleton;
	}

	public int getObjectCount() {
		return 1;
	}

	public T getObject( final int index ) {
		// Only index 0 returns the object; any other index gives null.
		return index == 0 ? singleton : null;
	}

	public int getIndex( final Object object ) {
		return JavaUtils.eq( singleton, object ) ? 0 : -1;
	}

	/**
	 * No listeners are stored, since no event is ever fired.
	 */
	public void addObjectListListener( final ObjectListListener<? super T> listener ) {
	}

	public void removeObjectListListener( final ObjectListListener<? super T> listener ) {
	}
}
