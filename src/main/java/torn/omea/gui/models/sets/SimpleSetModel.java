package torn.omea.gui.models.sets;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.utils.Threads;
import torn.omea.utils.TimeoutExecutor;

/**
 * The class SimpleSetModel represents a GUI model holding the objects that match
 * a filter. The model reads objects from the Omea context and then listens to the
 * context for created, changed and deleted objects. The full constructor is:
 *
 * <pre>
 * public SimpleSetModel( OmeaContext context , Query initialFilter , int maxAllowed ,
 *                        boolean useLocalFitting , boolean instantLoading )
 * </pre>
 *
 * <ul><li><b>[maxAllowed]</b> The limit passed to the query that loads the objects.</li>
 * <li><b>[useLocalFitting]</b> Changed and created objects are first fitted against
 * the filter using cached data; only when that is unavailable the server is asked.</li>
 * <li><b>[instantLoading]</b> Loaded objects are handed to the model all at once
 * instead of in growing batches.</li></ul>
 *
 * @see torn.omea.gui.models.sets.ObjectSetModel
 * @see torn.omea.gui.models.sets.ObjectSetListener
 * @see torn.omea.framework.models.OmeaObjectSetModel
 */
public class SimpleSetModel extends OmeaObjectSetModel implements ContextListener
{
	/**
	 * Final, so it holds for every filter set later; it is passed as the limit to the loading
	 * query.
	 */
	private final int maxAllowed;
	private final boolean useLocalFitting , instantLoading;
	private Query filter;

	/** Creates the model with local fitting, a max limit of 0 and batched loading.
	 */
	public SimpleSetModel( OmeaContext context , Query initialFilter )
	{
		this( context, initialFilter, 0, true, false );
	}

	/** Creates the model.
	 * @param maxAllowed the limit passed to the loading query.
	 * @param useLocalFitting true if changed and created objects should be fitted locally
	 * using cached data before asking the server.
	 * @param instantLoading true if the loaded objects should be handed to the set all at
	 * once after the query has been read, false to hand them over in growing batches.
	 * Loading is started with the startLazyLoading method.
	 */
	public SimpleSetModel( OmeaContext context , Query initialFilter ,
			int maxAllowed , boolean useLocalFitting , boolean instantLoading )
	{
		// The pool is taken from the initial filter, and every later filter must use the same
		// pool.
		super( context , initialFilter.getPool() );
		this.useLocalFitting = useLocalFitting;
		this.instantLoading = instantLoading;
		this.maxAllowed = maxAllowed;
		context.addContextListener( this );
		setFilter( initialFilter );
	}

	/** Set an empty filter. The resulting model will bear no objects.
	 */
	public void setEmptyFilter()
	{
		setFilter( Queries.none( getPool() ) );
	}

	/** Applies a new filter to the set. The filter must have the same pool as the
	 * model. The model will reinitialize.
	 */
	public void setFilter( Query filter )
	{
		// Checked only when assertions are enabled; a filter from another pool is otherwise
		// accepted.
		assert getPool().equals( filter.getPool() );
		this.filter = filter;
		resetAll();
	}

	private final HashSet objects = new HashSet();

	protected Set createObjects()
	{
		return objects;
	}

	/**
	 * Setting loader and updaterTask to null marks running loaders and pending background fits as
	 * stale, so they discard their results. startLazyLoading must be called again to reload.
	 */
	public void resetAll()
	{
		loaded = false;
		loader = null;
		updaterTask = null;
		objects.clear();
		super.resetAll();
	}

	/**
	 * Fires an event only when membership actually changes; it does nothing if the object is
	 * already in the wanted state.
	 */
	private void handleObject( OmeaObjectId object , boolean shouldBe )
	{
		if ( objects.contains( object ) == shouldBe ) return;

		if ( shouldBe )
		{
			objects.add( object );
			fireObjectInserted( object );
		} else
		{
			objects.remove( object );
			fireObjectRemoved( object );
		}
	}

	private Thread loader;

	/**
	 * Only one loader runs per reset; loader stays non-null until resetAll clears it.
	 */
	public void startLazyLoading()
	{
		if ( loader != null )
		{
			return;
		}

		loader = Threads.startAsynchronous( "DynamicSet asynchronous loader" ,
				true , Dynamic.runnable( new MethodInvocation( this , "loaderTask" ) ) );
	}

	/**
	 * Public because it is invoked by name through MethodInvocation; renaming it breaks loading.
	 * Runs on the loader thread. transferCompleted is posted even when the loader was replaced.
	 */
	public void loaderTask()
	{
		SwingUtilities.invokeLater( Dynamic.runnable( new MethodInvocation( this , "transferStarted" ) ) );
		
		boolean stopped;
		try {
			stopped = ! loadDataUntilStoped();
		} catch (final OmeaException e)
		{
			SwingUtilities.invokeLater( new Runnable() { public void run() { 
				SimpleSetModel.this.transferFailed();
				SimpleSetModel.this.transferError( e );															} } );
			return;
		}

 		SwingUtilities.invokeLater( Dynamic.runnable( new MethodInvocation( this , "transferCompleted" ) ) );
		
		if ( stopped ) return;

		// Compared on the GUI thread, where resetAll writes loader, so a replaced loader never
		// sets loaded.
		final Thread thisLoader = Thread.currentThread();
		SwingUtilities.invokeLater( new Runnable() { public void run() { 
			if ( thisLoader == loader ) SimpleSetModel.this.loaded = true; } } );
	}

	/**
	 * Returns true when every result reached the GUI, and false when this loader was replaced
	 * while loading.
	 */
	private boolean loadDataUntilStoped() throws OmeaException
	{
		final QueryResult result = context.select( filter , maxAllowed );
		final Thread thisLoader = Thread.currentThread();

		// Shared with the GUI thread. invokeAndWait blocks this thread while the GUI drains it, so
		// the two threads never use it at the same time.
		final ArrayList awaitingToSendToGUI = new ArrayList( 18 );

		// Batch sizes grow as 1, 2, 3, 5, 8, 12, 18, 27, each being ceil(1.5 * previous).
		int addAtOnce = 1;

		while ( result.hasNext() )
		{
			awaitingToSendToGUI.add( result.next().getId() );

			// A loader that has been replaced stops by throwing inside the GUI thread.
			if ( ! instantLoading && awaitingToSendToGUI.size() >= addAtOnce )
			{

				// invokeAndWait wraps the exception thrown here in an InvocationTargetException,
				// which ends the loop.
				try { SwingUtilities.invokeAndWait( new Runnable() { public void run() { 
					if ( thisLoader != loader ) throw new RuntimeException( "Stop the thread" );
					while ( ! awaitingToSendToGUI.isEmpty() )
					{
						OmeaObjectId object = ( OmeaObjectId ) awaitingToSendToGUI.remove( awaitingToSendToGUI.size() - 1 );
						// Objects already added by a transaction notice are skipped without an
						// event.
						if ( objects.add( object ) ) fireObjectInserted( object );
					} } } );
				} catch ( InterruptedException e ) { } catch ( InvocationTargetException e )
				{ // the loader has been replaced
					return false;
				}

				// Grow the batch size for the next transfer.
				addAtOnce = ( int ) Math.ceil( 1.5d * addAtOnce );
			}
		}

		// With instantLoading every id ends up here and is sent in one call. Otherwise only the
		// last partial batch remains.
		if ( ! awaitingToSendToGUI.isEmpty() )
		try { SwingUtilities.invokeAndWait( new Runnable() { public void run() { 
			if ( thisLoader != loader ) throw new RuntimeException( "Stop the thread" );
			while ( ! awaitingToSendToGUI.isEmpty() )
			{
				OmeaObjectId object = ( OmeaObjectId ) awaitingToSendToGUI.remove( awaitingToSendToGUI.size() - 1 );
				if ( objects.add( object ) ) fireObjectInserted( object );
			} } } );
		} catch ( InterruptedException e ) { } catch ( InvocationTargetException e )
		{ // the loader has been replaced
			return false;
		}

		return true;
	}

	/**
	 * Collects ids of created or changed objects that could not be fitted locally, and hands them
	 * to BackgroundUpdaterTask as a collection.
	 */
	private TimeoutExecutor updater = null;
	private BackgroundUpdaterTask updaterTask = null;

	private void fitObjectInBackground( OmeaObjectId id )
	{
		// After resetAll a new executor and task are created. The old task then fails the identity
		// check and drops its results.
		if ( updaterTask == null )
		{
			updater = new TimeoutExecutor( 50 , updaterTask = new BackgroundUpdaterTask() );
		}

		updater.addObject( id );
	}

	class BackgroundUpdaterTask implements TimeoutExecutor.Task
	{
        /**
         * Runs off the GUI thread. A single query, filter AND oneOf(ids), fits the whole batch:
         * ids it returns are added and all others are removed.
         */
        public void performObjects( final Collection objects ) throws Throwable
		{
			SwingUtilities.invokeLater( Dynamic.runnable( new MethodInvocation( SimpleSetModel.this , "transferStarted" ) ) );
			final HashSet output;
			try
			{
				final QueryResult result = context.select( Queries.and( filter , Queries.oneOf( objects ) ) );
				output = new HashSet();

				while ( result.hasNext() )
				{
					output.add( result.next().getId() );
				}
			} catch ( final OmeaException e )
			{
				SwingUtilities.invokeLater( new Runnable() { public void run() { 
					SimpleSetModel.this.transferFailed();
					SimpleSetModel.this.transferError( e );
					// A failed fit resets the whole model, which drops the loaded content.
					SimpleSetModel.this.resetAll();																} } );
				return;
			}

			SwingUtilities.invokeLater( new Runnable() { public void run() {
				SimpleSetModel.this.transferCompleted();
				for ( Iterator iterator = objects.iterator(); iterator.hasNext(); )
				{
					OmeaObjectId object = ( OmeaObjectId ) iterator.next();
					boolean containts = output.contains( object );

					// Checked for each object, on the GUI thread, so results of a task replaced by
					// a reset are not applied.
					if ( BackgroundUpdaterTask.this != updaterTask ) return;

					handleObject( object , containts );
				} } } );
		}
	}

	public void contextStarted()
	{
	}

	public void contextStoped()
	{
	}

	/**
	 * Work is moved to the GUI thread, where the set is changed. Deletions are applied first, then
	 * creations, then changes. Objects of other pools are ignored.
	 */
	public void transactionCommited( final TransactionNotice notice )
	{
		SwingUtilities.invokeLater( new Runnable() { public void run() {

			for ( Iterator iterator = notice.getDeletedObjects().iterator() ; iterator.hasNext() ; )
			{
				OmeaObjectId object = ( OmeaObjectId ) iterator.next();
				if ( ! getPool().equals( object.getPool() ) ) continue;

				handleObject( object , false );
			}

			for ( Iterator iterator = notice.getCreatedObjects().iterator() ; iterator.hasNext() ; )
			{
				OmeaObjectId object = ( OmeaObjectId ) iterator.next();
				if ( ! getPool().equals( object.getPool() ) ) continue;

				if ( useLocalFitting )
				{
					try
					{
						// A new object that does not fit is not in the set, so nothing needs
						// removing.
						if ( filter.fitsCached( context , object ) )
						{
							handleObject( object , true );
						}
					} catch ( OmeaObjectUnavailableException e )
					{
						// not cached locally, fit against the server instead
						fitObjectInBackground( object );
					}
				} else
				{
					fitObjectInBackground( object );
				}
			}

			for ( Iterator iterator = notice.getChangedObjects().iterator() ; iterator.hasNext() ; )
			{
				OmeaObjectId object = ( OmeaObjectId ) iterator.next();
				if ( ! getPool().equals( object.getPool() ) ) continue;

				if ( useLocalFitting )
				{
					try
					{
						// A changed object may start or stop fitting, so both outcomes go through
						// handleObject.
						handleObject( object , filter.fitsCached( context , object ) );
					} catch ( OmeaObjectUnavailableException e )
					{
						// not cached locally, fit against the server instead
						fitObjectInBackground( object );
					}
				} else
				{
					fitObjectInBackground( object );
				}
			} } } );
	}

	public void contextOpened()
	{
		// Only clears the model; loading restarts on the next startLazyLoading call.
		SwingUtilities.invokeLater( new Runnable() { public void run() {
			SimpleSetModel.this.resetAll();
			} } );
	}

	public void contextClosed()
	{
	}
}
