/*
 * Presents the union of a changeable list of set models and re-fires each member's events as its
 * own. The view is computed on demand: iteration chains the member sets, size sums their counts
 * and contains asks each member, so an object held by two members is iterated and counted once per
 * member. With softSwitching, adding or removing a member is announced object by object through
 * the additionalObjects staging list. Without it, a single contentChanged is fired instead.
 */
package torn.omea.gui.models.sets;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;

import torn.omea.gui.models.Spaces;

public class CompoundSetModel<O> extends AbstractObjectSetModel<O> implements ObjectSetListener<O>
{
  private final LinkedList<ObjectSetModel<? extends O>> models = new LinkedList<ObjectSetModel<? extends O>>();
  /**
   * Null unless softSwitching is set; empty between switches. During a switch, the view includes
   * the objects already announced as inserted or not yet announced as removed.
   */
  private final LinkedList<O> additionalObjects;

  @SuppressWarnings( "unchecked" )
  public CompoundSetModel( boolean softSwitching, ObjectSetModel<? extends O>... models )
  {
    super( Spaces.anything );
    additionalObjects = softSwitching ? new LinkedList<O>() : null;
    for ( ObjectSetModel<? extends O> model : models )
    {
      this.models.add( model );
      model.addObjectSetListener( this );
      useAnotherTransfers( model );
    }
  }

  public void resetAll()
  {
    for ( ObjectSetModel<? extends O> model : models )
    {
      model.resetAll();
    }
  }

  public void startLazyLoading()
  {
    for ( ObjectSetModel<? extends O> model : models )
    {
      model.startLazyLoading();
    }
  }

  public void removeModel( ObjectSetModel<? extends O> model )
  {
    // The member is detached first, so its own events no longer reach this model.
    if ( !models.contains( model ) ) return;
    models.remove( model );
    model.removeObjectSetListener( this );
    dropAnotherTransfers( model );
    if ( additionalObjects != null )
    {
      assert additionalObjects.isEmpty();
      // The member is already out of models, so staging its objects keeps them visible, and each
      // removeFirst shrinks the view by one just before that object's objectRemoved fires; with x
      // and y staged, listeners see y still present when x's removal is fired.
      additionalObjects.addAll( model.getObjects() );
      while ( !additionalObjects.isEmpty() )
      {
        fireObjectRemoved( additionalObjects.removeFirst() );
      }
    }
    else
    {
      fireContentChanged();
    }
  }

  public void setModelVisible( ObjectSetModel<? extends O> model, boolean visible )
  {
    if ( visible )
    {
      addModel( model );
    }
    else
    {
      removeModel( model );
    }
  }

  public void addModel( ObjectSetModel<? extends O> model )
  {
    if ( models.contains( model ) ) return;

    if ( additionalObjects != null )
    {
      assert additionalObjects.isEmpty();
      // Each object is staged before its objectInserted, so the view grows by one per event; the
      // staging list is cleared just before the member itself joins models.
      for ( O object : model.getObjects() )
      {
        additionalObjects.add( object );
        fireObjectInserted( object );
      }
      additionalObjects.clear();
    }

    models.add( model );
    model.addObjectSetListener( this );
    useAnotherTransfers( model );
    if ( additionalObjects == null )
    {
      fireContentChanged();
    }
  }

  protected Set<O> createObjects()
  {
    return new AbstractSet<O>()
    {
      public Iterator<O> iterator()
      {
        return new Iterator<O>()
        {
          private Iterator<ObjectSetModel<? extends O>> modelIterator = models.iterator();
          // Staged objects are iterated first, then each member's set in list order.
          private Iterator<? extends O> currentIterator = additionalObjects != null
            ? additionalObjects.iterator()
            : null;

          public void Iterator()
          {
          }

          public boolean hasNext()
          {
            for ( ;; )
            {
              if ( currentIterator != null )
              {
                if ( currentIterator.hasNext() ) return true;
                currentIterator = null;
              }
              if ( !modelIterator.hasNext() ) return false;
              currentIterator = modelIterator.next().getObjects().iterator();
            }
          }

          public O next()
          {
            if ( currentIterator == null ) throw new NoSuchElementException();
            return currentIterator.next();
          }

          public void remove()
          {
            throw new UnsupportedOperationException();
          }
        };
      }

      public int size()
      {
        int sum = additionalObjects != null ? additionalObjects.size() : 0;
        for ( ObjectSetModel<? extends O> model : models )
        {
          sum += model.getObjectCount();
        }
        return sum;
      }

      public boolean contains( Object object )
      {
        for ( ObjectSetModel<? extends O> model : models )
        {
          if ( model.contains( object ) ) return true;
        }
        if ( additionalObjects != null && additionalObjects.contains( object ) ) return true;
        return false;
      }
    };
  }

  public void contentChanged()
  {
    fireContentChanged();
  }

  public void objectInserted( O object )
  {
    fireObjectInserted( object );
  }

  public void objectRemoved( O object )
  {
    fireObjectRemoved( object );
  }
}
