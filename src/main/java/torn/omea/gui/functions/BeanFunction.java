/*
 * Turns a public no-argument method, looked up by name, into a function whose result for each
 * object is what that method returns when invoked on it by reflection. The parameter space is the
 * method's declaring class, and the result space is its return type.
 */
package torn.omea.gui.functions;

import java.lang.reflect.Method;

import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

/**
 * Функция, основанная на поминальном соглашении Java Beans.
 */
public class BeanFunction<O,V> extends StaticFunction<O,V>
{
    private final Method method;

    private BeanFunction(Method method) throws RuntimeException
    {
        // When the method is inherited, getDeclaringClass may be a superclass of the class passed
        // to the public constructor, and that superclass then sets the parameter space.
        super(
            Spaces.javaClass(method.getDeclaringClass()),
            Spaces.javaClass(method.getReturnType()));
            
        this.method = method;
    }
    
    @SuppressWarnings("unchecked")
	public V getResult(O object) throws ResultUnavailableException
    {
        try {
            return (V)method.invoke(object);
        }
        catch (Exception e)
        {
            // Any failure of the reflective call, including an exception thrown by the method
            // itself, is reported as NO_ACCESS, and the original exception is kept as the cause.
            throw new ResultUnavailableException(
                ResultUnavailableException.Variant.NO_ACCESS, e);
        }
    }

    /**
     * Создает функцию, вызывающую открытый метод без параметров
     * с заданным именем.
     */
    public BeanFunction(Class<O> inputClass, String functionName)
    {
        this(getMethod(inputClass, functionName));
    }

    private static <O> Method getMethod(Class<O> inputClass, String functionName)
    {
        try
        {
            // Class.getMethod finds only public methods, inherited ones included; a missing name
            // makes construction fail with a RuntimeException that wraps the
            // NoSuchMethodException.
            return inputClass.getMethod(functionName);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        }
    }
}
