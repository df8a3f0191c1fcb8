/*
 * Stands in for a replaceable set model. Queries and lazy-loading calls go to the current
 * delegate, whose events are re-fired to this model's own listeners, while the space stays fixed
 * from construction. With no delegate the set is empty, and resetAll and startLazyLoading do
 * nothing.
 */
package torn.omea.gui.models.sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectTransferSupport;

public class RedirectedSetModel<O> extends ObjectTransferSupport implements ObjectSetModel<O>, ObjectSetListener<O>
{
  private final ObjectSpace space;
  private ObjectSetModel<O> set;

  public RedirectedSetModel( ObjectSpace space )
  {
    this.space = space;
  }

  public ObjectSpace getSpace()
  {
    return space;
  }

  public void setModel( ObjectSetModel<O> set )
  {
    if ( this.set != null )
    {
      dropAnotherTransfers( this.set );
      this.set.removeObjectSetListener( this );
    }
    this.set = set;
    if ( this.set != null )
    {
      useAnotherTransfers( this.set );
      this.set.addObjectSetListener( this );
    }
    // Fired after every switch, including to or from null, because listeners cannot tell which
    // objects changed.
    contentChanged();
  }

  public Set<O> getObjects()
  {
    return set != null ? set.getObjects() : Collections.<O>emptySet();
  }

  public int getObjectCount()
  {
    return getObjects().size();
  }

  public void resetAll()
  {
    if ( set != null )
      set.resetAll();
  }

  public void startLazyLoading()
  {
    if ( set != null )
      set.startLazyLoading();
  }

  public boolean contains( Object object )
  {
    // Objects the space rejects are reported absent before the delegate is asked.
    if ( !getSpace().isValid( object ) ) return false;
    return getObjects().contains( object );
  }

  /**
   * A listener added twice is notified twice; the list is iterated directly while firing, so a
   * listener must not change it during a notification.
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

  public void contentChanged()
  {
    for ( ObjectSetListener<? super O> listener : listeners )
    {
      listener.contentChanged();
    }
  }

  public void objectInserted( O object )
  {
    for ( ObjectSetListener<? super O> listener : listeners )
    {
      listener.objectInserted( object );
    }
  }

  public void objectRemoved( O object )
  {
    for ( ObjectSetListener<? super O> listener : listeners )
    {
      listener.objectRemoved( object );
    }
  }
}
