/*
 * Declares the callbacks an ObjectListModel sends to its observers when it changes.
 */
package torn.omea.gui.models.lists;

public interface ObjectListListener<E>
{
	void contentChanged( ObjectListModel src );

	void objectInserted( ObjectListModel src, int index, E obj );

	void objectRemoved( ObjectListModel src, int index, E obj );
}
