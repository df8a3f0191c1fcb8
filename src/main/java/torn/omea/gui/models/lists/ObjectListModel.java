/*
 * An indexed object list that is also a transfer model; getIndex maps an object back, and
 * listeners hear of changes.
 */
package torn.omea.gui.models.lists;

import torn.omea.gui.models.ObjectTransferModel;

public interface ObjectListModel<E> extends ObjectTransferModel
{
	int getObjectCount();

	E getObject( int index );

	int getIndex( Object object );

	void addObjectListListener( ObjectListListener<? super E> listener );

	void removeObjectListListener( ObjectListListener<? super E> listener );
}
