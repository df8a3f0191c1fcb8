/*
 * Drives the GUI models built on Omea over a cached remote context, waiting on the event thread
 * for their asynchronous results. Name functions built three ways first report a value as
 * unavailable, then fire a change and give the name, or NOT_EXIST. A function that reads through a
 * reference refreshes when the referenced object is committed. Content slots, a unique index, and
 * hand-filled and reference-following sets track fetches, removals, deletions and the store
 * closing.
 */
package torn.omea.framework.models;

import static org.junit.Assert.*;
import static torn.omea.gui.models.ResultUnavailableException.Variant.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.Test;

import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaPoolFunctionGenerator;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter;
import torn.omea.gui.functions.ThisFunction;
import torn.omea.gui.models.ModelsTest.Changes;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.UniqueIndex;
import torn.omea.gui.models.sets.AccessedSetModel2;
import torn.omea.gui.models.sets.StaticOmeaSetModel;

public class OmeaModelsTest extends OmeaStack {

    @Test
    public void omeaFunctionsFetchTheirObjects() throws Exception {
        StaticOmeaSetModel set = OmeaModels.createStaticSet(cache, "item", Collections.singleton(id(3)));
        // The converter gets its own cache, so its functions fetch apart from the shared one.
        OmeaToObjectFunctionConverter converter = Functions.converter(set, new ObjectCacheContext(context));
        assertEquals(id(3), converter.key().getResult(id(3)));
        // Each name function has a cache of its own, so no pass of the loop finds names fetched by
        // an earlier pass.
        ObjectFunctionModel[] names = { converter.attribute("name"),
            new OmeaPoolFunctionGenerator(items, new ObjectCacheContext(context)).convert(OmeaFunctions.attribute(items, "name")),
            new OmeaToFunctionBridge(set, new ObjectCacheContext(context), OmeaFunctions.attribute(items, "name")) };
        for (ObjectFunctionModel name : names) {
            Changes changes = new Changes();
            name.addObjectChangesListener(changes);
            // The first read only starts the fetch, so it is unavailable until the change listener
            // reports id 1.
            await(UNAVAILABLE, name, id(1));
            await(Arrays.asList(id(1)), changes);
            await("one", name, id(1));
            await(UNAVAILABLE, name, id(9));
            // the object that turned out not to exist is shown again
            await(Arrays.asList(id(1), id(9)), changes);
            // After the change, 9 is known missing, not merely unavailable.
            await(NOT_EXIST, name, id(9));
        }

        // Reads 3's parent reference and then that parent's name, so the result for 3 depends on
        // object 1.
        ObjectFunctionModel parentName = converter.convert(new Attribute(OmeaFunctions.reference(items, "parent"), "name"));
        await("one", parentName, id(3));
        Changes changes = new Changes();
        parentName.addObjectChangesListener(changes);
        // Renaming 1 changes the result for 3, and the change is reported for 3, the object the
        // function was asked about.
        commit(item(1, "uno"));
        await(Arrays.asList(id(3)), changes);
        await("uno", parentName, id(3));
    }

    @Test
    public void contentModelSlots() throws Exception {
        // The set is empty, yet content is asked for id 2, which isn't in it.
        OmeaContentModel content = new OmeaContentModel(OmeaModels.createStaticSet(cache, "item", Collections.EMPTY_SET), cache);
        content.add("name", OmeaFunctions.attribute(items, "name"));
        content.add("id", new ThisFunction(Spaces.omeaPool(items)));
        assertEquals(String.class, content.getSlotClass("name"));
        assertEquals(OmeaObjectId.class, content.getSlotClass("id"));
        // The id slot answers at once, while the name slot is not yet loaded and throws
        // UNAVAILABLE.
        assertEquals(id(2), content.getContent(id(2), "id"));
        try {
            content.getContent(id(2), "name");
            fail();
        } catch (ResultUnavailableException e) {
            assertEquals(UNAVAILABLE, e.getVariant());
        }
        await("two", content.extractSlot("name"), id(2));
        // Once the extracted slot shows "two", getContent gives it as well.
        assertEquals("two", content.getContent(id(2), "name"));
    }

    @Test
    public void uniqueIndexOverAContentSlot() throws Exception {
        StaticOmeaSetModel set = OmeaModels.createStaticSet(cache, "item", Arrays.asList(id(1), id(2)));
        OmeaContentModel content = new OmeaContentModel(set, cache);
        content.add("name", OmeaFunctions.attribute(items, "name"));
        // The index fills as names arrive, so it is polled until "two" maps to id 2.
        final UniqueIndex names = new UniqueIndex(set, content.extractSlot("name"));
        await(id(2), new Callable() {
            public Object call() {
                return names.contains("two") ? names.getObjectForValue("two") : null;
            }
        });
    }

    @Test
    public void handFilledAndAccessedSets() throws Exception {
        final StaticOmeaSetModel set = OmeaModels.createStaticSet(cache, "item", Arrays.asList(id(1)));
        // Replaces the content with 1, 2 and 3.
        OmeaModels.setContent(set, new Object[] { id(1), id(2), id(3) });
        // Item 4 has parent 1, like 3; item 2 has none.
        store.put(item(4, "four", 1));
        final StaticOmeaSetModel source = new StaticOmeaSetModel(cache, "item");
        source.setContent(Arrays.asList(new OmeaObjectId[] { id(2), id(3), id(4) }));
        // Collects what the members of source point to through parent: 3 and 4 give 1, and 2 gives
        // nothing.
        AccessedSetModel2 parents = new AccessedSetModel2(source, "parent");
        await(parents, id(1));
        // The source is changed on the event thread, where the models are read.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                source.removeObject(id(3));
                source.removeObject(id(4));
            }
        });
        // With only 2 left, no parent remains.
        await(parents);

        OmeaObject deleted = item(2, "two");
        deleted.setPermanent(false);
        // Deleting 2 removes it from the hand-filled set, leaving 1 and 3.
        commit(deleted);
        await(set, id(1), id(3));
        // Null empties the set.
        OmeaModels.setContent(set, null);
        await(set);
        OmeaModels.setContent(set, new Object[] { id(1) });
        // Closing the store empties the set as well.
        store.close();
        await(set);
    }
}
