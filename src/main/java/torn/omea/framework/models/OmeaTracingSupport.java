/*
 * Tracks which other objects each object's function result read, and tells change listeners when
 * those objects change. A result is computed with a tracer from getTracer; each read of another
 * object is recorded through objectAccessed, which also registers the tracer in idToHandler.
 * Transaction commits, single edits, cancellations and context opening are handled later on the
 * Swing thread, where the affected ids are found and fired through changesSupport. Missing objects
 * are loaded with fetchObject, which reports progress to the given transfer support and, once the
 * query ends, fires a change for the object that needed it.
 */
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

public class OmeaTracingSupport implements ObjectChangesModel<OmeaObjectId>,
    ContextListener, EditableContextListener
{
  private final ObjectSpace space;
  private final OmeaContext context;
  private final ObjectChangesSupport<OmeaObjectId> changesSupport;

  public OmeaTracingSupport(ObjectSpace space, OmeaContext context) {
    this.space = space;
    this.context = context;
    changesSupport = new ObjectChangesSupport<OmeaObjectId>(space);
    context.addContextListener(this);
    if (context instanceof EditableContext) {
      ((EditableContext) context).addEditableContextListener(this);
    }
  }

  public ObjectSpace getSpace() {
    return space;
  }

  /**
   * Starting the transfer first keeps the transfer state busy until one of the query callbacks
   * ends it.
   */
  public void fetchObject(final OmeaObjectId source, final OmeaObjectId missing, final ObjectTransferSupport transfer) {
    transfer.transferStarted();
    context.getLater(missing, new QueryMonitor() {
      public void performObject(OmeaObject object) {
      }

      public void queryError(final OmeaException error) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // An object that turns out not to exist counts as a completed transfer; the source is
            // still refreshed so its result can reflect the absence.
            if (OmeaErrors.firstOmeaCause(error) instanceof OmeaObjectDoesNotExistException) {
              transfer.transferCompleted();
              fireObjectChanged(source);
            } else {
              error.printStackTrace();
              transfer.transferFailed();
              transfer.transferError(error);
              // On other errors the transfer is marked failed and the error reported, and the
              // source is still refreshed so it can show the failure.
              fireObjectChanged(source);
            }
          }
        });
      }

      public void queryCompleted() {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            transfer.transferCompleted();
            fireObjectChanged(source);
          }
        });
      }
    });
  }

  private final HashMap<OmeaObjectId, Handler> idToHandler = new HashMap<OmeaObjectId, Handler>();

  /**
   * Return remembered access tracer for object or creates new if not exist yet.
   */

  public AccessionTracer getTracer(OmeaObjectId id) {
    final Handler handler = idToHandler.get(id);
    // An unregistered id gets a new Handler that is not yet stored; it enters the map only on its
    // first read of another object.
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
      // Reads of the object itself are skipped, so a result that depends only on its own object
      // never registers a handler.
      if (id.equals(objectToListen)) {
        return;
      }
      if (accessedObjects == null) {
        accessedObjects = new ArrayList<OmeaObjectId>(2);
      }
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
      if (changedIds.contains(id)) {
        // Removal goes through the caller's iterator because the caller is looping over
        // idToHandler's values, and direct map removal would break that iteration.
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

  public void fireObjectChanged(OmeaObjectId id) {
    // The handler is dropped so the next getTracer call starts a fresh record of dependencies for
    // the recomputed result.
    idToHandler.remove(id);
    changesSupport.objectChanged(id);
  }

  public void fireAllObjectsChanged() {
    idToHandler.clear();
    changesSupport.allObjectsChanged();
  }

  private void updateObjectsBecauseOfAccessed(Collection<OmeaObjectId> ids) {
    HashSet<OmeaObjectId> changedObjects = null;
    for (OmeaObjectId id : ids) {
      // Each id the space accepts as valid is itself treated as changed.
      if (space.isValid(id)) {
        if (changedObjects == null) {
          changedObjects = new HashSet<OmeaObjectId>(5);
        }
        changedObjects.add(id);
      }
    }

    // Example: A's handler read B and a commit changes B; the handler is removed, and A, plus B if
    // valid, is collected.
    for (Iterator<Handler> handlerIterator = idToHandler.values().iterator(); handlerIterator.hasNext();) {
      Handler handler = handlerIterator.next();
      if (handler.updateIfAnyAccessedChanged(ids, handlerIterator)) {
        if (changedObjects == null) {
          changedObjects = new HashSet<OmeaObjectId>(5);
        }
        changedObjects.add(handler.getId());
      }
    }

    if (changedObjects == null) {
      return;
    }
    // Firing waits until the loop over handlers ends, because fireObjectChanged removes entries
    // from idToHandler.
    for (OmeaObjectId changeId : changedObjects) {
      fireObjectChanged(changeId);
    }
  }

  // Context Listener

  public void transactionCommited(final TransactionNotice notice) {
    // Magic cannot be synchronous - I intentionally call it latter in GUI thread
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        updateObjectsBecauseOfAccessed(notice.getChangedObjects());
        // Changed and deleted ids are handled in two separate passes.
        updateObjectsBecauseOfAccessed(notice.getDeletedObjects());
      }
    });
  }

  public void contextOpened() {
    // Magic cannot be synchronous - I intentionally call it latter in GUI thread
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // All handlers are dropped and every object reported changed, since any cached result may
        // be stale.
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
