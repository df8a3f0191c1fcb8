/*
 * Keeps its own HashSet copy of a source set model and re-fires the source's insert and remove
 * events. A source contentChanged is turned into single-object removals and insertions by
 * comparing the copy with the source, so listeners never receive contentChanged from this model.
 */
package torn.omea.gui.models.sets;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CachedObjectSet<O> extends AbstractObjectSetModel<O> implements ObjectSetListener<O>
{
  private final ObjectSetModel<O> source;

  public CachedObjectSet( ObjectSetModel<O> source )
  {
    super( source.getSpace() );
    this.source = source;

    source.addObjectSetListener( this );

    useAnotherTransfers( source );

    contentChanged();
  }

  private final HashSet<O> cache = new HashSet<O>();

  protected Set<O> createObjects()
  {
    return cache;
  }

  public void resetAll()
  {
    source.resetAll();
  }

  public void startLazyLoading()
  {
    source.startLazyLoading();
  }

  public void contentChanged()
  {
    // Removals come first, through the iterator's remove, so the cache can be pruned while it is
    // being walked.
    Iterator<O> iterator = cache.iterator();
    while ( iterator.hasNext() )
    {
      O object = iterator.next();
      if ( source.contains( object ) ) continue;
      iterator.remove();
      fireObjectRemoved( object );
    }
    for ( O object : source.getObjects() )
    {
      if ( cache.contains( object ) ) continue;
      cache.add( object );
      fireObjectInserted( object );
    }
  }

  public void objectInserted( O object )
  {
    cache.add( object );
    fireObjectInserted( object );
  }

  public void objectRemoved( O object )
  {
    cache.remove( object );
    fireObjectRemoved( object );
  }
}
