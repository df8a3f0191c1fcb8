package torn.omea.framework.core;

/**
 * A context whose objects are edited in place, before the changes are committed or canceled.
 */
public interface EditableContext extends OmeaContext
{
	public void addEditableContextListener(EditableContextListener listener);
}
