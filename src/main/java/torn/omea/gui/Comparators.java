/*
 * Supplies Comparator objects for sorting arbitrary values and for sorting objects by the values a
 * function maps them to. Each single-criterion comparator returns 0 when it cannot decide.
 * layers() chains comparators so the first nonzero answer wins, and reverse() swaps the arguments
 * of another comparator. function() orders objects by an ObjectFunctionModel's results and puts
 * objects whose result is unavailable before or after the others. The default_* fields at the end
 * are built from the earlier fields, so they depend on static initialization order.
 */
package torn.omea.gui;

import java.util.Comparator;

import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;

public class Comparators
{
    /**
     * Decides only when exactly one side is null and puts null after non-null: compare(null, x)
     * gives 1 and compare(x, null) gives -1. Two nulls or two non-nulls give 0, so the next layer
     * decides.
     */
    public static final Comparator nullPointersLast = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            boolean n1 = o1 != null;
            boolean n2 = o2 != null;

            if (n1 == n2)
                return 0;

            return o1 == null
                ? 1
                : -1;
        }
    };
    
    public static final Comparator comparable = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            try
            {
                // Only o1 is tested for Comparable; if it is not Comparable, or is null, the
                // result is 0 and a later layer decides.
                return (o1 instanceof Comparable)
                    ? ((Comparable)o1).compareTo(o2)
                    : 0;
            }
            catch (ClassCastException e)
            {
                // values of classes that do not compare with each other: the next layer decides
                return 0;
            }
        }
    };

    public static final Comparator toString = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            // Only o1 is checked for null, so o2 must be non-null whenever o1 is; this holds when
            // nullPointersLast runs earlier in the same layers() chain.
            return o1 != null
                ? o1.toString().compareTo(o2.toString())
                : 0;
        }
    };

    public static final Comparator hashcode = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            if (o1 == null)
                return 0;
            
            int h1 = o1.hashCode();
            int h2 = o2.hashCode();
            
            // Explicit tests are used because h1 - h2 can overflow for hash codes far apart, such
            // as Integer.MIN_VALUE and 1, and would then give the wrong sign.
            return h1 < h2
                ? -1
                : h1 == h2
                    ? 0
                    : 1;
        }
    };

    public static Comparator reverse(final Comparator comparator)
    {
        return new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                // Swapping the arguments reverses the order: if the wrapped comparator gives -1
                // for (a, b), this one gives -1 for (b, a).
                return comparator.compare(o2, o1);
            }
        };
    }
        
    /**
     * Asks each comparator in array order and returns the first nonzero result; with no
     * comparators, or when all of them return 0, the objects count as equal.
     */
    public static Comparator layers(final Comparator... layers)
    {
        return new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                for (Comparator layer : layers)
                {
                    int result = layer.compare(o1, o2);
                    if (result != 0)
                        return result;
                }

                return 0;
            }
        };
    }
    
    public static Comparator function(final ObjectFunctionModel function)
    {
        // Results are ordered by default_ascending and objects with results come first; objects
        // without results are ordered among themselves by default_ascending applied to the
        // objects.
        return function(
            function,
            default_ascending,
            true,
            default_ascending
        );
    }

    /**
     * Создает компаратор, сравнивающий объекты на основе результатов,
     * предоставляемых функцией.
     *
     * @param accessibleResults - компаратор для сравнения объектов, для которых
     *        функция предоставила результат
     * @param availableFirst - если true, то перед объектами с неожидуемыми
     *        результатами выносятся те, для которых результаты были доступны
     * @param unavailableObjects - компаратор для сравнения объектов,
     *        не предоставивших результата
     */
    public static Comparator function(
        final ObjectFunctionModel function,
        final Comparator accessibleResults,
        final boolean availableFirst,
        final Comparator unavailableObjects
    )
    {
        return new Comparator()
        {
            public int compare(Object first, Object second)
            {
                // When first lies outside the function's parameter space, the pair counts as equal
                // whatever second is, and the function is not called.
                if (!function.getParameterSpace().isValid(first))
                    return 0;

                boolean firstAvailable = true;
                boolean secondAvailable = true;
                
                Object firstValue = null;
                Object secondValue = null;

                try
                {
                    firstValue = function.getResult(first);
                }
                catch (ResultUnavailableException e)
                {
                    firstAvailable = false;
                }

                try
                {
                    secondValue = function.getResult(second);
                }
                catch (ResultUnavailableException e)
                {
                    secondAvailable = false;
                }

                // Results are compared only when both exist; if first yields a result and second
                // throws, with availableFirst true, the next branch returns -1 and first sorts
                // earlier.
                if (firstAvailable && secondAvailable)
                    return accessibleResults.compare(firstValue, secondValue);
                
                if (firstAvailable)
                    return availableFirst
                            ? -1
                            : 1;

                if (secondAvailable)
                    return availableFirst
                            ? 1
                            : -1;

                // Neither object yielded a result, so the objects themselves are compared rather
                // than the unset null values.
                return unavailableObjects.compare(first, second);
            }
        };
    }

    /**
     * Static fields initialize in textual order, so these combined comparators must stay below
     * nullPointersLast, comparable, toString and hashcode, or layers() would receive nulls.
     */
    public static final Comparator default_ascending
        = layers(nullPointersLast, comparable, hashcode);

    public static final Comparator default_ascending_toString
        = layers(nullPointersLast, comparable, toString, hashcode);
    
    /**
     * Reversal also moves nulls, so in descending order they come first.
     */
    public static final Comparator default_descending
        = reverse(default_ascending);
}
