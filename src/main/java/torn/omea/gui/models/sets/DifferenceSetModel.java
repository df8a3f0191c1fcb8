/*
 * Maintains the objects of set a that are not in set b, held in a HashSet that two listener
 * instances update, one per source. A contentChanged from either source rebuilds the whole
 * difference and then fires contentChanged. Single-object events adjust the set one object at a
 * time.
 */
package torn.omea.gui.models.sets;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DifferenceSetModel<O> extends AbstractObjectSetModel<O>
{
  private final ObjectSetModel<O> a;
  private final ObjectSetModel<O> b;

  public DifferenceSetModel( ObjectSetModel<O> a, ObjectSetModel<O> b )
  {
    super( a.getSpace() );
    this.a = a;
    this.b = b;

    a.addObjectSetListener( new SetListener( true ) );
    b.addObjectSetListener( new SetListener( false ) );

    useAnotherTransfers( a );
    useAnotherTransfers( b );

    refreshLocal();
  }

  private final HashSet<O> difference = new HashSet<O>();

  protected Set<O> createObjects()
  {
    return difference;
  }

  public void resetAll()
  {
    a.resetAll();
    b.resetAll();
  }

  public void startLazyLoading()
  {
    a.startLazyLoading();
    b.startLazyLoading();
  }

  private void refreshLocal()
  {
    difference.clear();
    Iterator<O> i = a.getObjects().iterator();
    while ( i.hasNext() )
    {
      O object = i.next();
      if ( !b.contains( object ) )
      {
        difference.add( object );
      }
    }

    fireContentChanged();
  }

  private class SetListener implements ObjectSetListener<O>
  {
    /**
     * True for the listener on a and false for the one on b, because the same event has opposite
     * effects on the difference.
     */
    private final boolean forA;

    public SetListener( boolean forA )
    {
      this.forA = forA;
    }

    public void contentChanged()
    {
      refreshLocal();
    }

    public void objectInserted( O object )
    {
      if ( forA )
      {
        if ( !b.contains( object ) )
        {
          difference.add( object );
          fireObjectInserted( object );
        }
      }
      else
      {
        // An object entering b leaves the difference; the result of remove keeps the event from
        // firing for objects that were never in it.
        if ( difference.remove( object ) )
        {
          fireObjectRemoved( object );
        }
      }
    }

    public void objectRemoved( O object )
    {
      if ( !forA )
      {
        // An object leaving b rejoins the difference only if a still holds it.
        if ( DifferenceSetModel.this.a.contains( object ) )
        {
          difference.add( object );
          fireObjectInserted( object );
        }
      }
      else if ( difference.remove( object ) )
      {
        fireObjectRemoved( object );
      }
    }
  }
}
