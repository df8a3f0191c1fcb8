/*
 * Static helpers that build GUI models over Omea data: unions of object set models, one transfer
 * model combining several others, static sets tied to a context pool, deferred callbacks on
 * transfer readiness, pre-order collection of tree descendants, conversion of arrays into set
 * content, and a titled presentation for the tree root.
 */
package torn.omea.framework.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.SingletonPresentation;
import torn.omea.gui.models.sets.CompoundSetModel;
import torn.omea.gui.models.sets.ObjectSetModel;
import torn.omea.gui.models.sets.StaticOmeaSetModel;
import torn.omea.gui.models.sets.UnionSetModel;
import torn.omea.gui.models.trees.ObjectTreeModel;

public class OmeaModels {
  /**
   * Checks different combinations of both field are null.
   */

  public static <E> ObjectSetModel<E> union(ObjectSetModel<? extends E> a, ObjectSetModel<? extends E> b,
      boolean mayBeNull, boolean mayIntersect) {
    // When nulls are not allowed, both arguments go straight to the three-argument union with no
    // null check.
    if (!mayBeNull) {
      return union(a, b, mayIntersect);
    }
    // With nulls allowed, a null side drops out: a null and b non-null returns b itself, not a
    // union; both null returns null.
    return a != null && b != null ? union(a, b, mayIntersect) : (a != null ? (ObjectSetModel<E>) a : (ObjectSetModel<E>) b);
  }

  public static <E> ObjectSetModel<E> union(ObjectSetModel<? extends E> a, ObjectSetModel<? extends E> b, boolean mayIntersect) {
    // Sets that may share elements get a UnionSetModel; sets that may not get a CompoundSetModel
    // built with a false flag.
    return mayIntersect ? new UnionSetModel<E>(a, b) :
        new CompoundSetModel<E>(false, a, b);
  }

  public static ObjectTransferModel compoundTransferModels(ObjectTransferModel... transfers) {
    // A fresh support is the combined model, and each given transfer is registered with it through
    // useAnotherTransfers.
    final ObjectTransferSupport transferSupport = new ObjectTransferSupport();
    for (int i = 0; i < transfers.length; i++) {
      transferSupport.useAnotherTransfers(transfers[i]);
    }
    return transferSupport;
  }

  public static ObjectTransferModel compoundTransferModels(ObjectTransferModel[] content,
      ObjectTransferModel... transfers) {
    final ObjectTransferSupport transferSupport = new ObjectTransferSupport();
    // Models from the content array are registered first, then the varargs ones, each in array
    // order.
    for (int i = 0; i < content.length; i++) {
      transferSupport.useAnotherTransfers(content[i]);
    }
    for (int i = 0; i < transfers.length; i++) {
      transferSupport.useAnotherTransfers(transfers[i]);
    }
    return transferSupport;
  }

  public static StaticOmeaSetModel createStaticSet(OmeaContext listenContext, String pool, Collection initialSet) {
    // The pool is looked up by name in the context's metadata, so the set lives in that pool's
    // space.
    StaticOmeaSetModel model = new StaticOmeaSetModel(listenContext, listenContext.getMetaData().getPool(pool));
    model.setContent(initialSet);
    return model;
  }

  public static void invokeWhenReady(final ObjectTransferModel transfer, final Runnable whenReady, final Runnable whenFailed) {
    ObjectTransferState state = transfer.getObjectTransferState();
    // A transfer that is already READY or FAILED runs the matching callback at once on the calling
    // thread; any other state waits for a listener event.
    if (state == ObjectTransferState.READY) {
      if (whenReady != null) {
        whenReady.run();
      }
    } else if (state == ObjectTransferState.FAILED) {
      if (whenFailed != null) {
        whenFailed.run();
      }
    } else {
      class Listener implements ObjectTransferListener {
        public void objectTransferStarted() {
        }

        public void objectTransferCompleted() {
          // The listener removes itself before running the callback, so later transfer events do
          // not run it again.
          transfer.removeObjectTransferListener(this);
          if (whenReady != null) {
            whenReady.run();
          }
        }

        public void objectTransferFailed() {
          transfer.removeObjectTransferListener(this);
          if (whenFailed != null) {
            whenFailed.run();
          }
        }

        /**
         * Errors alone do not end the wait; only completion or failure does.
         */
        public void objectTransferError(OmeaException ex) {
        }
      }
      transfer.addObjectTransferListener(new Listener());
    }
  }

  /**
   * WARNING: EXPENSIVE!!!
   */

  public static Collection getAllDescendants(ObjectTreeModel tree, Object root) {
    final ArrayList all = new ArrayList();
    readDescendants(tree, root, all);
    return all;
  }

  private static void readDescendants(ObjectTreeModel tree, Object root, ArrayList read) {
    // Pre-order walk: the root goes in before its children, so root R with children X (child Z)
    // and Y yields [R, X, Z, Y].
    read.add(root);
    for (int i = 0, s = tree.getChildCount(root); i < s; i++) {
      readDescendants(tree, tree.getChild(root, i), read);
    }
  }

  public static void setContent(StaticOmeaSetModel items, Object[] newItems) {
    // A null or zero-length array clears the set through setEmptyContent.
    if (newItems == null || newItems.length == 0) {
      items.setEmptyContent();
      return;
    }
    // An array already typed as OmeaObjectId[] is wrapped directly; otherwise each element is cast
    // into a new array, and any element that is not an id throws ClassCastException.
    if (newItems instanceof OmeaObjectId[]) {
      items.setContent(Arrays.asList((OmeaObjectId[]) newItems));
      return;
    }
    OmeaObjectId[] dst = new OmeaObjectId[newItems.length];
    for (int i = 0; i < newItems.length; i++) {
      dst[i] = (OmeaObjectId) newItems[i];
    }
    items.setContent(Arrays.asList(dst));
  }

  public static ObjectContentModel createRootPresentation(String rootName) {
    // The presentation holds the single tree ROOT key, with the root name stored under "title".
    final SingletonPresentation presentation = new SingletonPresentation(ObjectTreeModel.ROOT);
    presentation.add("title", rootName);
    return presentation;
  }
}
