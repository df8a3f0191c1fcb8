/*
 * Turns the results of a source function into text with a java.text.Format. The parameter space
 * comes from the source, and the source's change events are relayed to this function's listeners
 * through its own ObjectChangesSupport. The result space is any String or null, and editing is not
 * supported.
 */
package torn.omea.gui.functions;

import java.text.Format;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

/**
 * Formats the results of another function.
 * Returns null if that result was null.
 */
public class FormatFunction<K> extends ObjectTransferSupport implements ObjectFunctionModel<K,String>
{
    private final ObjectChangesSupport<K> changesSupport;

    private final ObjectFunctionModel<K,?> source;

    private final Format format;

    public FormatFunction(ObjectFunctionModel<K,?> source, Format format)
    {
        this.source = source;
        this.format = format;
        this.changesSupport = new ObjectChangesSupport<K>(source.getParameterSpace());
        useAnotherTransfers(source);
        source.addObjectChangesListener(changesSupport);
    }

    /**
     * Built with javaClass, so it also accepts null, which matches the null results getResult can
     * give.
     */
    private static final ObjectSpace ANY_STRING = Spaces.javaClass(String.class);

    public ObjectSpace getParameterSpace()
    {
        // Read from the source on each call rather than cached.
        return source.getParameterSpace();
    }

    public ObjectSpace getResultSpace()
    {
        return ANY_STRING;
    }

    public String getResult(K object) throws ResultUnavailableException
    {
        // Exceptions from the source pass through unchanged; a value the Format cannot handle
        // makes format throw IllegalArgumentException.
        Object value = source.getResult(object);
        return value != null ? format.format(value) : null;
    }

    public boolean isEditable()
    {
        return false;
    }

    public void updateResult(K object, Object value)
    {
        throw new RuntimeException("Operation not supported");
    }

    public void addObjectChangesListener(ObjectChangesListener<? super K> l)
    {
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super K> l)
    {
        changesSupport.removeObjectChangesListener(l);
    }
}
