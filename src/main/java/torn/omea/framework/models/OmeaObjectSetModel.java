package torn.omea.framework.models;

import java.util.Set;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.OmeaPoolSpace;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.sets.AbstractObjectSetModel;

/**
 *
 * Omea Object Set Model acts similar to omea pool space, returns set of object ids
 * registered in some pool, bound to an Omea context.
 *
 */

public abstract class OmeaObjectSetModel extends AbstractObjectSetModel<OmeaObjectId> {
  protected final OmeaContext context;

  public OmeaContext getContext() {
    return context;
  }

  public OmeaPool getPool() {
    // The cast holds because the constructor builds the space with Spaces.omeaPool.
    return ((OmeaPoolSpace) getSpace()).getPool();
  }

  protected OmeaObjectSetModel(OmeaContext context, OmeaPool pool) {
    super(Spaces.omeaPool(pool));
    this.context = context;
  }

  /**
   * Reinserts all objects.
   */

  public void resetAll() {
    // Only fires a content change. Listeners re-read the objects, while membership stays the same.
    fireContentChanged();
  }

  @Override
  protected abstract Set<OmeaObjectId> createObjects();

  protected boolean loaded = true;
}
