/*
 * Base for the set models in this package. A subclass supplies its backing set once through
 * createObjects and keeps changing it, while this class exposes that set as a read-only view,
 * keeps the listener list and fires the insert, remove and whole-content events. The view's
 * iterator and size call startLazyLoading first, so enumerating or counting lets the model begin
 * loading. contains checks the space before it asks the view.
 */
package torn.omea.gui.models.sets;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectTransferSupport;

public abstract class AbstractObjectSetModel<O> extends ObjectTransferSupport implements ObjectSetModel<O>
{
  private final ObjectSpace space;

  protected AbstractObjectSetModel( ObjectSpace space )
  {
    this.space = space;
  }

  public ObjectSpace getSpace()
  {
    return space;
  }

  /**
   * Built on the first getObjects call and then reused, so createObjects runs at most once; the
   * subclass must return a set it keeps updating, not a snapshot.
   */
  private Set<O> unmodifiable = null;

  public Set<O> getObjects()
  {
    if ( unmodifiable == null )
    {
      final Set<O> objects = createObjects();
      unmodifiable = new AbstractSet<O>()
      {
        public Iterator<O> iterator()
        {
          // Only iterator and size trigger startLazyLoading; isEmpty, contains and containsAll
          // read the backing set as it stands.
          startLazyLoading();
          return new Iterator<O>()
          {
            Iterator<? extends O> i = objects.iterator();

            public boolean hasNext()
            {
              return i.hasNext();
            }

            public O next()
            {
              return i.next();
            }

            public void remove()
            {
              // Removal through the view is refused, and AbstractSet's add also throws, so
              // getObjects cannot be used to change the model.
              throw new UnsupportedOperationException();
            }
          };
        }

        public int size()
        {
          startLazyLoading();
          return objects.size();
        }

        public boolean isEmpty()
        {
          return objects.isEmpty();
        }

        public boolean contains( Object o )
        {
          return objects.contains( o );
        }

        public boolean containsAll( Collection<?> c )
        {
          return objects.containsAll( c );
        }
      };
    }
    return unmodifiable;
  }

  protected abstract Set<O> createObjects();

  public int getObjectCount()
  {
    return getObjects().size();
  }

  public boolean contains( Object object )
  {
    // Objects the space rejects are reported absent without consulting the set.
    if ( !getSpace().isValid( object ) ) return false;
    return getObjects().contains( object );
  }

  /**
   * A listener added twice is notified twice, and remove drops one occurrence; firing iterates
   * this list directly, so a listener must not add or remove listeners while it is being notified.
   */
  private final ArrayList<ObjectSetListener<? super O>> listeners = new ArrayList<ObjectSetListener<? super O>>( 2 );

  public void addObjectSetListener( ObjectSetListener<? super O> l )
  {
    listeners.add( l );
  }

  public void removeObjectSetListener( ObjectSetListener<? super O> l )
  {
    listeners.remove( l );
  }

  protected void fireContentChanged()
  {
    for ( ObjectSetListener<? super O> listener : listeners )
    {
      listener.contentChanged();
    }
  }

  protected void fireObjectInserted( O object )
  {
    for ( ObjectSetListener<? super O> listener : listeners )
    {
      listener.objectInserted( object );
    }
  }

  protected void fireObjectRemoved( O object )
  {
    for ( ObjectSetListener<? super O> listener : listeners )
    {
      listener.objectRemoved( object );
    }
  }
}
