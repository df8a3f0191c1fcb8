/*
 * Maintains the set of images that a function model assigns to the objects of a source set,
 * updated from the source's insert and remove events and from the function's per-object change
 * events. Each source object's current image is remembered, and each image counts the source
 * objects that map to it. An image is inserted when its count goes from zero to one and removed
 * when it returns to zero.
 */
package torn.omea.gui.models.sets;

import java.util.HashMap;
import java.util.Set;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.util.Int;

/**
 * Создает множество объектов путем проецирования всех объектов исходной
 * модели множества (source) на свои образы (feature(a, cs)).
 */
public class AccessedSetModel<K, V> extends AbstractObjectSetModel<V>
  implements ObjectSetListener<K>, ObjectChangesListener<K>
{
  private final ObjectSetModel<K> source;
  private final ObjectFunctionModel<K, V> feature;

  public AccessedSetModel( ObjectSetModel<K> source, ObjectFunctionModel<K, V> feature )
  {
    super( feature.getResultSpace() );
    this.source = source;
    this.feature = feature;

    source.addObjectSetListener( this );
    feature.addObjectChangesListener( this );

    useAnotherTransfers( source );
    useAnotherTransfers( feature );

    // The listener list is still empty here, so this first fill emits no events.
    refreshLocal();
  }

  /**
   * Every value here is a key of targetToCount whose count equals the number of entries mapping to
   * it; with a→x and b→x, x has a count of 2, so removing only a fires nothing.
   */
  private final HashMap<K, V> sourceToTarget = new HashMap<K, V>();
  private final HashMap<V, Int> targetToCount = new HashMap<V, Int>();

  protected Set<V> createObjects()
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
    // Listeners hear contentChanged while the set is empty, then one objectInserted for each
    // distinct image as the set is rebuilt.
    fireContentChanged();
    for ( K k : source.getObjects() )
    {
      checkObject( k, true );
    }
  }

  /**
   * A false shouldBe, a null image or a ResultUnavailableException all end at the hide below,
   * which drops the old image; an unchanged image returns without events.
   */
  private void checkObject( K id, boolean shouldBe )
  {
    final V target = sourceToTarget.get( id );

    if ( shouldBe )
      try
      {
        V newTarget = feature.getResult( id );
        if ( newTarget != null )
        {
          if ( target != null )
          {
            if ( newTarget.equals( target ) ) return;
          }
          // hide does nothing when the object had no previous image.
          hide( target, id );
          sourceToTarget.put( id, newTarget );
          Int counter = targetToCount.get( newTarget );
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
    hide( target, id );
  }

  private void hide( V target, K id )
  {
    if ( target == null ) return;
    sourceToTarget.remove( id );
    if ( --targetToCount.get( target ).value == 0 )
    {
      targetToCount.remove( target );
      fireObjectRemoved( target );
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
    checkObject( object, false );
  }

  public void allObjectsChanged()
  {
    refreshLocal();
  }

  public void objectChanged( K object )
  {
    // The image is recomputed only while the source still holds the object; otherwise it is
    // dropped.
    checkObject( object, source.contains( object ) );
  }
}
