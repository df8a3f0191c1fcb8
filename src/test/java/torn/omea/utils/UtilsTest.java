/*
 * Checks JavaUtils helpers and TimeoutExecutor: version strings compared part by part as numbers,
 * password comparison where null and empty agree, formatting of simple and pair ids, and objects
 * added in quick succession being handed to the task in one batch.
 */
package torn.omea.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.meta.ContextMetaData;

public class UtilsTest {

    @Test
    public void compareVersions() {
        assertEquals(0, JavaUtils.compareVersions("1.2", "1.2"));
        // Parts compare as numbers, 2 against 10, not as text.
        assertEquals(-1, JavaUtils.compareVersions("1.2", "1.10"));
        assertEquals(1, JavaUtils.compareVersions("2", "1.9.9"));
        // Missing trailing parts count as zeros, so "1.0.0" equals "1" while "1" is less than
        // "1.0.1".
        assertEquals(0, JavaUtils.compareVersions("1.0.0", "1"));
        assertEquals(-1, JavaUtils.compareVersions("1", "1.0.1"));
        try {
            // An empty part between dots is rejected, with the version named in the message.
            JavaUtils.compareVersions("1..2", "1.2");
            fail("illegal version accepted");
        } catch (RuntimeException expected) {
            assertEquals("Illegal version name: 1..2", expected.getMessage());
        }
    }

    @Test
    public void comparePasswords() {
        // Null and an empty value count as equal, for strings and for byte arrays alike.
        assertTrue(JavaUtils.comparePasswords((String) null, ""));
        assertTrue(JavaUtils.comparePasswords("a", "a"));
        assertFalse(JavaUtils.comparePasswords("a", ""));
        assertFalse(JavaUtils.comparePasswords(null, "a"));
        assertTrue(JavaUtils.comparePasswords(new byte[0], null));
        assertFalse(JavaUtils.comparePasswords(new byte[] {1}, new byte[] {2}));
        assertTrue(JavaUtils.comparePasswords(new byte[] {1}, new byte[] {1}));
    }

    @Test
    public void formatIds() {
        ContextMetaData meta = new ContextMetaData();
        SimplePool person = new SimplePool(meta, "person");
        PairPool friendship = new PairPool(meta, "friendship");
        assertEquals("7", JavaUtils.format(person.createId(7)));
        // A pair id is formatted as its two parts joined by a colon.
        assertEquals("7:8", JavaUtils.format(friendship.createId(person.createId(7), person.createId(8))));
    }

    @Test
    public void timeoutExecutorBatchesObjects() throws Exception {
        final List batches = new ArrayList();
        TimeoutExecutor executor = new TimeoutExecutor(200, new TimeoutExecutor.Task() {
            public void performObjects(Collection objects) {
                synchronized (batches) {
                    // Each batch is copied into a set, so the check shows one batch holding a and
                    // b, not whether the duplicate "a" was passed twice.
                    batches.add(new HashSet(objects));
                    batches.notifyAll();
                }
            }
        });
        executor.addObject("a");
        executor.addObject("b");
        executor.addObject("a");
        synchronized (batches) {
            long deadline = System.currentTimeMillis() + 5000;
            // wait releases the lock so that performObjects can add the batch and wake this
            // thread; the loop gives up after 5 s.
            while (batches.isEmpty() && System.currentTimeMillis() < deadline)
                batches.wait(100);
        }
        assertEquals(List.of(Set.of("a", "b")), batches);
    }
}
