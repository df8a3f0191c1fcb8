/*
 * Holds a hand-set collection of object ids in a HashSet that the base model reads through
 * createObjects; setContent and setEmptyContent replace it and fire one content-changed event,
 * while addObject and removeObject fire a per-object event only when the set really changes. As a
 * context listener it applies deletions committed in a transaction on the Swing event thread and
 * clears the content when the context closes.
 */
package torn.omea.gui.models.sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * Implements a set of objects whose content is set by hand. Objects of the pool
 * deleted in a transaction are removed, and the content is cleared when the context
 * closes. The implementation contains the objects in a HashSet.
 */
public class StaticOmeaSetModel extends OmeaObjectSetModel implements ContextListener
{
	public StaticOmeaSetModel( OmeaContext context , String pool )
	{
		this( context , context.getMetaData().getPool( pool ) );
	}
	
	public StaticOmeaSetModel( OmeaContext context , OmeaPool pool )
	{
		super( context , pool );
		context.addContextListener( this );
	}

	private final HashSet< OmeaObjectId > objects = new HashSet< OmeaObjectId >();

	public void setContent( Collection< OmeaObjectId > elements )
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

	public void addObject( OmeaObjectId object )
	{
		if ( objects.add( object ) ) fireObjectInserted( object );
	}

	public void removeObject( OmeaObjectId object )
	{
		if ( objects.remove( object ) ) fireObjectRemoved( object );
	}

	protected Set< OmeaObjectId > createObjects()
	{
		return objects;
	}

	public void startLazyLoading()
	{
	}

	public void transactionCommited( final TransactionNotice notice )
	{
		SwingUtilities.invokeLater( new Runnable() { public void run() {

			for ( Iterator iterator = notice.getDeletedObjects().iterator() ; iterator.hasNext() ; )
			{
				OmeaObjectId object = ( OmeaObjectId ) iterator.next();
				// Deleted ids from other pools are skipped, since this set only holds ids of its
				// own pool.
				if ( getPool().equals( object.getPool() ) )
				{
					// remove returns false for ids that were never added, so no removal event
					// fires for them.
					if ( objects.remove( object ) )
					{
						fireObjectRemoved( object );
					}
				}
			}
			} } );
	}

	public void contextOpened()
	{
	}

	public void contextClosed()
	{
		// Unlike the deletion handling, this clears the content on the thread that reports the
		// close.
		setEmptyContent();
	}
}
