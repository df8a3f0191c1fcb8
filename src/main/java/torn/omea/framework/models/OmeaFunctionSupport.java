package torn.omea.framework.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;

/**
 * This class serves primarily as a bridge between Omea framework and Omea GUI framework
 * when we need to create functional model which depends on some Omea objects. Missing
 * Omea objects are fetched asynchronously with QueryMonitors. <br/><br/>
 *
 * This support is initialized with the object set which defines the whole set over
 * which this model is defined, and listens for additions and removal from that set. <br/><br/>
 *
 * Next it return access tracer per requested object, traces it and updates on that issues.
 */

public class OmeaFunctionSupport extends ObjectTransferSupport implements
    ObjectChangesModel<OmeaObjectId>, ObjectSetListener<OmeaObjectId>,
    ContextListener, EditableContextListener
{
  private final OmeaContext context;
  private final ObjectChangesSupport<OmeaObjectId> changesSupport;
  private final ObjectSetModel<OmeaObjectId> objects;

  /**
   * Registers with the object set and the context so that set changes, commits, reopening and
   * edits clear handlers or fire change events.
   */
  public OmeaFunctionSupport(ObjectSetModel<OmeaObjectId> objects, OmeaContext context) {
    this.context = context;
    this.objects = objects;
    changesSupport = new ObjectChangesSupport<OmeaObjectId>(objects.getSpace());
    objects.addObjectSetListener(this);
    context.addContextListener(this);
    if (context instanceof EditableContext) {
      ((EditableContext) context).addEditableContextListener(this);
    }
  }

  public ObjectSetModel<OmeaObjectId> getObjects() {
    return objects;
  }

  public ObjectSpace getSpace() {
    return objects.getSpace();
  }

  /**
   * Starts a transfer and asks the context to load the missing object asynchronously. The
   * callbacks switch to the Swing thread before touching transfer state, handlers or listeners.
   */
  public void fetchObject(final OmeaObjectId source, final OmeaObjectId missing) {
    transferStarted();
    context.getLater(missing, new QueryMonitor() {
      // Nothing is done per object; the end of the query is handled in queryCompleted.
      public void performObject(OmeaObject object) {
      }

      public void queryError(final OmeaException error) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // A missing object that does not exist still counts as a completed transfer. Firing
            // the source makes listeners ask again, and that call then ends as NOT_EXIST.
            if (OmeaErrors.firstOmeaCause(error) instanceof OmeaObjectDoesNotExistException) {
              transferCompleted();
              fireObjectChanged(source);
            } else {
              error.printStackTrace();
              transferFailed();
              transferError(error);
            }
          }
        });
      }

      public void queryCompleted() {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            transferCompleted();
            fireObjectChanged(source);
          }
        });
      }
    });
  }

  /**
   * Holds only handlers that recorded an access to an object other than their own id. An entry
   * means "recompute this id when any of these objects change."
   */
  private final HashMap<OmeaObjectId, Handler> idToHandler = new HashMap<OmeaObjectId, Handler>();

  /**
   * Return remembered access tracer for object or creates new if not exist yet.
   */

  public AccessionTracer getTracer(OmeaObjectId id) {
    // A new handler is not stored here. It enters the map only in objectAccessed, so results that
    // read nothing but their own object never take up a map entry.
    final Handler handler = idToHandler.get(id);
    return handler != null ? handler : new Handler(id);
  }

  private class Handler implements AccessionTracer {
    private ArrayList<OmeaObjectId> accessedObjects = null;

    private final OmeaObjectId id;

    public OmeaObjectId getId() {
      return id;
    }

    public Handler(OmeaObjectId id) {
      this.id = id;
    }

    public void objectAccessed(OmeaObjectId objectToListen) {
      // Self-access is not recorded because a change to id itself is caught first in
      // updateIfAnyAccessedChanged.
      if (id.equals(objectToListen)) {
        return;
      }
      if (accessedObjects == null) {
        accessedObjects = new ArrayList<OmeaObjectId>(2);
      }
      // Put on every access is harmless, because the same handler is stored under the same key
      // each time.
      idToHandler.put(id, this);
      if (!accessedObjects.contains(objectToListen)) {
        accessedObjects.add(objectToListen);
      }
    }

    /**
     * Not a typical accessor - if there was that change notification about changed object then
     * this handler shall be removed from all together.
     */

    public boolean updateIfAnyAccessedChanged(Collection<OmeaObjectId> changedIds, Iterator<Handler> useIteratorIfRemove) {
      // Removal goes through the caller's iterator, because the caller is looping over
      // idToHandler.values(). A direct map removal here would throw
      // ConcurrentModificationException.
      if (changedIds.contains(id)) {
        useIteratorIfRemove.remove();
        return true;
      }
      if (accessedObjects == null) {
        return false;
      }
      for (int i = 0, s = accessedObjects.size(); i < s; i++) {
        if (changedIds.contains(accessedObjects.get(i))) {
          useIteratorIfRemove.remove();
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Dropping the handler forces the next getTracer to start a fresh one. That handler records the
   * accesses made during recomputation, not stale ones.
   */
  public void fireObjectChanged(OmeaObjectId id) {
    idToHandler.remove(id);
    changesSupport.objectChanged(id);
  }

  public void fireAllObjectsChanged() {
    idToHandler.clear();
    changesSupport.allObjectsChanged();
  }

  /**
   * Collects ids to fire from two sources: changed ids that belong to the set, and handlers whose
   * own id or accessed ids changed. Example: ids={B}, B in the set, handler A accessed B, so A and
   * B each fire once. The ids are gathered first because fireObjectChanged removes from
   * idToHandler, which is not allowed during the handler loop.
   */
  private void updateObjectsBecauseOfAccessed(Collection<OmeaObjectId> ids) {
    HashSet<OmeaObjectId> changedObjects = null;

    for (Iterator iterator = ids.iterator(); iterator.hasNext();) {
      OmeaObjectId id = (OmeaObjectId) iterator.next();
      // Changed ids outside the set matter only through handlers that accessed them.
      if (objects.contains(id)) {
        if (changedObjects == null) {
          changedObjects = new HashSet<OmeaObjectId>(5);
        }
        changedObjects.add(id);
      }
    }

    for (Iterator<Handler> handlerIterator = idToHandler.values().iterator(); handlerIterator.hasNext();) {
      Handler handler = handlerIterator.next();
      if (handler.updateIfAnyAccessedChanged(ids, handlerIterator)) {
        if (changedObjects == null) {
          changedObjects = new HashSet<OmeaObjectId>(5);
        }
        changedObjects.add(handler.getId());
      }
    }

    // Null means nothing matched, and no event is fired.
    if (changedObjects == null) {
      return;
    }
    for (Iterator<OmeaObjectId> iterator = changedObjects.iterator(); iterator.hasNext();) {
      fireObjectChanged(iterator.next());
    }
  }

  // Object Set Listener

  public void contentChanged() {
    // Membership changed wholesale, so all recorded dependencies are discarded.
    idToHandler.clear();
  }

  public void objectInserted(OmeaObjectId object) {
    // no restrictions on chaotic set
  }

  /**
   * The removed object's handler goes away. Other handlers that accessed it stay until it changes.
   */
  public void objectRemoved(OmeaObjectId object) {
    idToHandler.remove(object);
  }

  // Context Listener

  public void transactionCommited(final TransactionNotice notice) {
    // Magic cannot be synchronous - I intentionally call it latter in GUI thread
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        updateObjectsBecauseOfAccessed(notice.getChangedObjects());
        updateObjectsBecauseOfAccessed(notice.getDeletedObjects());
      }
    });
  }

  /**
   * After the context opens, every cached result may differ, so all objects fire at once.
   */
  public void contextOpened() {
    // Magic cannot be synchronous - I intentionally call it latter in GUI thread
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        fireAllObjectsChanged();
      }
    });
  }

  public void contextClosed() {
  }

  // Editable Context Listener

  public void changesCanceled(EditableContext context) {
    // Magic cannot be synchronous - I intentionally call it latter in GUI thread
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        fireAllObjectsChanged();
      }
    });
  }

  public void changesCommited(EditableContext context) {
    // handled by transaction notification
  }

  public void errorOccured(EditableContext context, OmeaException ex) {
    // on errors we don't care
  }

  public void objectChanged(EditableContext context, final OmeaObjectId id) {
    // Magic cannot be synchronous - I intentionally call it latter in GUI thread
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        updateObjectsBecauseOfAccessed(Collections.singleton(id));
      }
    });
  }

  public void stateChanged(EditableContext context) {
  }

  public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
    changesSupport.addObjectChangesListener(l);
  }

  public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
    changesSupport.removeObjectChangesListener(l);
  }

}
