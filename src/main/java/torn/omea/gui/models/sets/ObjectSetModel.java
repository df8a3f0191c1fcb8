/*
 * An observable set of objects in an ObjectSpace that is also an ObjectTransferModel; the models
 * here return a read-only live view from getObjects and report changes through ObjectSetListener.
 */
package torn.omea.gui.models.sets;

import java.util.Set;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectTransferModel;

public interface ObjectSetModel<O> extends ObjectTransferModel
{
  ObjectSpace getSpace();

  int getObjectCount();

  boolean contains( Object object );

  Set<O> getObjects();

  void resetAll();

  void startLazyLoading();

  void addObjectSetListener( ObjectSetListener<? super O> listener );

  void removeObjectSetListener( ObjectSetListener<? super O> listener );
}
