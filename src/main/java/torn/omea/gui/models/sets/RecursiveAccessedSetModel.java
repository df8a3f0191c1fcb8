/*
 * Builds the set of objects reachable from the source objects by applying the parent function
 * again and again: each newly shown image is looked up in turn, so parents of parents join the
 * set. A count on each shown image records how many links point at it. An image appears when its
 * count rises from zero. When the count falls back to zero the image disappears, taking with it
 * any ancestors that no longer have a link.
 */
package torn.omea.gui.models.sets;

import java.util.HashMap;
import java.util.Set;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.util.Int;

public class RecursiveAccessedSetModel<K> extends AbstractObjectSetModel<K>
  implements ObjectSetListener<K>, ObjectChangesListener<K>
{
  private final ObjectSetModel<K> source;
  private final ObjectFunctionModel<K, K> parent;

  public RecursiveAccessedSetModel( ObjectSetModel<K> source, ObjectFunctionModel<K, K> parent )
  {
    super( parent.getResultSpace() );
    this.source = source;
    this.parent = parent;

    source.addObjectSetListener( this );
    parent.addObjectChangesListener( this );

    useAnotherTransfers( source );
    useAnotherTransfers( parent );

    refreshLocal();
  }

  private final HashMap<K, K> sourceToTarget = new HashMap<K, K>();
  private final HashMap<K, Int> targetToCount = new HashMap<K, Int>();

  protected Set<K> createObjects()
  {
    return targetToCount.keySet();
  }

  public void resetAll()
  {
    source.resetAll();
  }

  public void startLazyLoading()
  {
    source.startLazyLoading();
  }

  private void refreshLocal()
  {
    sourceToTarget.clear();
    targetToCount.clear();
    fireContentChanged();
    for ( K k : source.getObjects() )
    {
      checkObject( k, true );
    }
  }

  private void checkObject( K id, boolean shouldBe )
  {
    final K target = sourceToTarget.get( id );

    if ( shouldBe )
      try
      {
        K newTarget = parent.getResult( id );
        if ( newTarget != null )
        {
          if ( target != null )
          {
            if ( newTarget.equals( target ) ) return;
            hide( id, target );
          }
          show( id, newTarget );
          return;
        }
      }
      catch ( ResultUnavailableException e )
      {
        // недоступный образ считается отсутствующим
      }
    if ( target != null )
    {
      hide( id, target );
    }
  }

  private void show( K id, K target )
  {
    sourceToTarget.put( id, target );
    Int counter = targetToCount.get( target );
    if ( counter == null )
    {
      targetToCount.put( target, new Int( 1 ) );
      fireObjectInserted( target );
      // The recursion climbs the chain: a source a whose parent is b, whose parent is c, whose
      // parent is null, gives links a→b and b→c and shows b and c; a cycle stops because the put
      // above lets checkObject see the link as unchanged.
      checkObject( target, true );
    }
    else
    {
      counter.value++;
    }
  }

  private void hide( K id, K target )
  {
    sourceToTarget.remove( id );
    if ( --targetToCount.get( target ).value == 0 )
    {
      targetToCount.remove( target );
      fireObjectRemoved( target );
      // The removed image's own link is followed only when that image is not a source object,
      // since a source keeps its parent either way; in the example, dropping a removes b and then
      // c.
      final K nextTarget = sourceToTarget.get( target );
      if( nextTarget != null && !source.contains( target ) )
      {
        hide( target, nextTarget );
      }
    }
  }

  public void contentChanged()
  {
    refreshLocal();
  }

  public void objectInserted( K object )
  {
    checkObject( object, true );
  }

  public void objectRemoved( K object )
  {
    // A removed source that is still some object's ancestor keeps its link; otherwise its chain is
    // released.
    checkObject( object, targetToCount.containsKey( object ) );
  }

  public void allObjectsChanged()
  {
    refreshLocal();
  }

  public void objectChanged( K object )
  {
    // An object is recomputed while it is either a source or a shown ancestor; otherwise its link
    // is released.
    checkObject( object, source.contains( object ) || targetToCount.containsKey( object ) );
  }
}
