/*
 * Tests the function models built by Functions, BeanFunction, ChoiceFunction, AffinityFeature and
 * IsNullFeature. The tests cover their results, their parameter and result spaces, and the failure
 * variants reported through ResultUnavailableException. They also check that changes in an
 * underlying set model reach listeners, which are recorded with ModelsTest.Changes.
 */
package torn.omea.gui.functions;

import static org.junit.Assert.*;

import java.text.DecimalFormat;
import java.util.Arrays;

import org.junit.Test;

import torn.omea.gui.models.ModelsTest.Changes;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.sets.StaticSetModel;

public class FunctionsTest {

    public static class Bean {
        /**
         * Always throws, to show how BeanFunction reports an exception raised by a getter.
         */
        public String getBroken() {
            throw new IllegalStateException("broken");
        }
    }

    /**
     * Returns null when the call succeeds, otherwise the variant carried by the exception.
     */
    static ResultUnavailableException.Variant failure(ObjectFunctionModel f, Object o) {
        try {
            f.getResult(o);
            return null;
        } catch (ResultUnavailableException e) {
            return e.getVariant();
        }
    }

    @Test
    public void sameToStringFormatFixed() throws Exception {
        ObjectFunctionModel<String,String> same = Functions.same(String.class);
        assertEquals("a", same.getResult("a"));
        // The parameter space of same(String.class) rejects an Integer.
        assertFalse(same.getParameterSpace().isValid(1));

        ObjectFunctionModel<Integer,Integer> number = Functions.same(Integer.class);
        assertEquals("5", Functions.toString(number).getResult(5));
        ObjectFunctionModel<Integer,String> format = Functions.format(number, new DecimalFormat("000"));
        assertEquals("007", format.getResult(7));
        // A null input gives a null result rather than formatted text.
        assertNull(format.getResult(null));

        ObjectFunctionModel<Object,String> fixed = Functions.fixed("x");
        assertEquals("x", fixed.getResult(new Object()));
        // A fixed function's result space holds only its own value.
        assertFalse(fixed.getResultSpace().isValid("y"));
        assertNull(Functions.fixedNull().getResult("a"));
        assertTrue(Functions.fixedNull().getResultSpace().isValid(null));
        assertFalse(Functions.fixedNull().getResultSpace().isValid("a"));
        assertEquals(String.class, Functions.fixedNull(String.class).getResultSpace().commonClass());
    }

    @Test
    public void compoundAnswersByFirstFittingSpace() throws Exception {
        StaticSetModel<Object> set = new StaticSetModel<Object>(Spaces.anything);
        ObjectFunctionModel length = new BeanFunction<String,Integer>(String.class, "length");
        // Each input goes to the first function whose parameter space accepts it: "abc" is a
        // String, so length gives 3; 7 is not, so it falls to the affinity over the empty set and
        // gives false.
        ObjectFunctionModel<Object,Object> compound = Functions.<Object,Object>compound(
            length, new AffinityFeature<Object>(set));
        assertEquals(3, compound.getResult("abc"));
        assertEquals(false, compound.getResult(7));
        assertEquals(Object.class, compound.getResultSpace().commonClass());
        // With only length, 7 fits no part, so the result is reported as NOT_EXIST.
        assertEquals(ResultUnavailableException.Variant.NOT_EXIST,
            failure(Functions.<Object,Object>compound(length), 7));

        // Changes in the set reach the compound's listener: adding "s" reports "s", and emptying
        // the set reports "all".
        Changes changes = new Changes();
        compound.addObjectChangesListener(changes);
        set.addObject("s");
        set.setEmptyContent();
        assertEquals(Arrays.asList("s", "all"), changes.changed);
    }

    @Test
    public void beanFunction() throws Exception {
        assertEquals("AB", new BeanFunction<String,String>(String.class, "toUpperCase").getResult("ab"));
        assertEquals(ResultUnavailableException.Variant.NO_ACCESS,
            failure(new BeanFunction<Bean,String>(Bean.class, "getBroken"), new Bean()));
        try {
            // The method is resolved in the constructor, so a missing name fails there with
            // NoSuchMethodException as the cause.
            new BeanFunction<Bean,String>(Bean.class, "getMissing");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof NoSuchMethodException);
        }
    }

    @Test
    public void choiceAffinityIsNull() throws Exception {
        StaticSetModel<String> set = new StaticSetModel<String>(Spaces.javaClass(String.class), Arrays.asList("a"));
        // The affinity picks the branch: a member of the set gets the first function's result, any
        // other object the second.
        ObjectFunctionModel<String,String> choice = new ChoiceFunction<String,String>(
            new AffinityFeature<String>(set), Functions.fixed("in"), Functions.fixed("out"));
        assertEquals("in", choice.getResult("a"));
        assertEquals("out", choice.getResult("b"));
        Changes changes = new Changes();
        choice.addObjectChangesListener(changes);
        // Adding "b" flips its branch and notifies listeners of "b" alone.
        set.addObject("b");
        assertEquals("in", choice.getResult("b"));
        assertEquals(Arrays.asList("b"), changes.changed);

        IsNullFeature<String> isNull = new IsNullFeature<String>(Functions.<String>same(String.class));
        assertTrue(isNull.getResult(null));
        assertFalse(isNull.getResult("a"));
    }
}
