/*
 * Static factories that create ObjectFunctionModel instances, so callers need not name the
 * implementing classes. They cover identity, conversion of Omea functions, string conversion and
 * formatting, constants and composition.
 */
package torn.omea.gui.functions;

import java.text.Format;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Spaces;

public class Functions
{
    /**
     * Создает функцию, которая каждому объекту сопоставляет этот же объект.
     */
    public static <K> ObjectFunctionModel<K,K> same(Class clazz)
    {
        // clazz only sets the parameter space; the result is the object itself.
        return new ThisFunction<K>(Spaces.<K>javaClass(clazz));
    }
    
    public static OmeaToObjectFunctionConverter converter(
        OmeaObjectSetModel base, OmeaContext context)
    {
        return new OmeaToObjectFunctionConverter(base, context); 
    }
    
    /**
     * Создает функцию, результат которой является результатом toString()
     * возвращаемого фунцией, порожающей данную.
     */
    public static <K> ObjectFunctionModel<K,String> toString(
        ObjectFunctionModel<K,?> master)
    {
        return new ToStringFunction<K>(master);
    }

    public static <K> ObjectFunctionModel<K,String> format(
        ObjectFunctionModel<K,?> source, Format format)
    {
        return new FormatFunction<K>(source, format);
    }
    
    public static <V> ObjectFunctionModel<Object,V> fixed(V value)
    {
        return new FixedFunction<V>(value);
    }

    public static ObjectFunctionModel<Object,?> fixedNull()
    {
        // The value is null and the result space is onlyNull. The overload below also returns null
        // but declares the space of clazz, so the result type matches V.
        return new FixedFunction<Object>(null, Spaces.onlyNull);
    }
    
    public static <V> ObjectFunctionModel<Object,V> fixedNull(Class<V> clazz)
    {
        return new FixedFunction<V>(null, Spaces.<V>javaClass(clazz));
    }
    
    public static <X,Y> ObjectFunctionModel<X,Y> compound(
        ObjectFunctionModel<? super X, ? extends Y>... functions)
    {
        // The varargs array is handed to CompoundFunction.
        return new CompoundFunction<X,Y>(functions);
    }
}
