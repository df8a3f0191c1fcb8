/*
 * Keeps the image-counting set for OmeaObjectId objects, built on the framework's object-set
 * model. The function is a path Reference over the source's pool, wrapped in an
 * OmeaToFunctionBridge bound to the source and its context. Source insert and remove events and
 * the bridge's per-object changes feed checkObject. checkObject keeps an image for each source
 * object and a count for each image, and fires insert or remove only when a count leaves or
 * reaches zero. Lazy loading is forwarded to the source at most once until resetAll clears the
 * loaded flag.
 */
package torn.omea.gui.models.sets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.Reference;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.models.OmeaToFunctionBridge;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ResultUnavailableException;
import torn.util.Int;

/**
 * Создает множество объектов путем проецирования всех объектов исходной
 * модели множества (source) на свои образы (feature(a, cs)).
 */
public class AccessedSetModel2 extends OmeaObjectSetModel
  implements ObjectSetListener<OmeaObjectId>, ObjectChangesListener<OmeaObjectId>
{
  private final OmeaObjectSetModel source;
  private final OmeaToFunctionBridge feature;

  public AccessedSetModel2( OmeaObjectSetModel source, String path )
  {
    // The string becomes a Reference against the source's pool, and the Reference constructor then
    // does all the wiring.
    this( source, OmeaFunctions.path( source.getPool(), path ) );
  }

  public AccessedSetModel2( OmeaObjectSetModel source, Reference path )
  {
    super( source.getContext(), path.getResultPool() );
    this.source = source;
    this.feature = new OmeaToFunctionBridge( source, source.getContext(), path );

    source.addObjectSetListener( this );
    feature.addObjectChangesListener( this );

    useAnotherTransfers( source );
    useAnotherTransfers( feature );

    refreshLocal();
  }

  /**
   * sourceToTarget maps OmeaObjectId to OmeaObjectId and targetToCount maps OmeaObjectId to Int;
   * the casts below rely on this.
   */
  private final HashMap sourceToTarget = new HashMap();
  private final HashMap targetToCount = new HashMap();

  protected Set createObjects()
  {
    return targetToCount.keySet();
  }

  public void resetAll()
  {
    loaded = false;
    source.resetAll();
  }

  public void startLazyLoading()
  {
    // loaded stops repeated forwarding; resetAll clears it, so the next call reaches the source
    // again.
    if ( loaded ) return;
    loaded = true;
    source.startLazyLoading();
  }

  private void refreshLocal()
  {
    sourceToTarget.clear();
    targetToCount.clear();
    fireContentChanged();
    Iterator i = source.getObjects().iterator();
    while ( i.hasNext() )
    {
      checkObject( (OmeaObjectId) i.next(), true );
    }
  }

  private void checkObject( OmeaObjectId id, boolean shouldBe )
  {
    OmeaObjectId target = (OmeaObjectId) sourceToTarget.get( id );

    if ( shouldBe )
      try
      {
        OmeaObjectId newTarget = (OmeaObjectId) feature.getResult( id );
        if ( newTarget != null )
        {
          if ( target != null )
          {
            if ( newTarget.equals( target ) ) return;
            // The old image is released first: if its count hits zero it is removed and announced
            // before the new image is counted; otherwise the put below overwrites this id's entry.
            if ( --( (Int) targetToCount.get( target ) ).value == 0 )
            {
              sourceToTarget.remove( id );
              targetToCount.remove( target );
              fireObjectRemoved( target );
            }
          }
          sourceToTarget.put( id, newTarget );
          Int counter = (Int) targetToCount.get( newTarget );
          if ( counter == null )
          {
            targetToCount.put( newTarget, new Int( 1 ) );
            fireObjectInserted( newTarget );
          }
          else
          {
            counter.value++;
          }
          return;
        }
      }
      catch ( ResultUnavailableException e )
      {
        // недоступный образ считается отсутствующим
      }
    // Reached when shouldBe is false, the image is null or the result is unavailable; the old
    // image loses one count and disappears at zero.
    if ( target != null )
    {
      sourceToTarget.remove( id );
      if ( --( (Int) targetToCount.get( target ) ).value == 0 )
      {
        targetToCount.remove( target );
        fireObjectRemoved( target );
      }
    }
  }

  public void contentChanged()
  {
    refreshLocal();
  }

  public void objectInserted( OmeaObjectId object )
  {
    checkObject( object, true );
  }

  public void objectRemoved( OmeaObjectId object )
  {
    checkObject( object, false );
  }

  public void allObjectsChanged()
  {
    refreshLocal();
  }

  public void objectChanged( OmeaObjectId object )
  {
    // Only objects still in the source get a recomputed image; the others lose theirs.
    checkObject( object, source.contains( object ) );
  }
}
