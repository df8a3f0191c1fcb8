package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;

/**
 * The identity function of a space.
 */
public class ThisFunction<K> extends StaticFunction<K,K>
{
    public ThisFunction(ObjectSpace space)
    {
        super(space, space);
    }

    public K getResult(K object)
    {
        return object;
    }
}
