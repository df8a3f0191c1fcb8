/*
 * Receives an editable context's events: changes committed or canceled, an error, one object
 * changed, or its state changed.
 */
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

public interface EditableContextListener
{
	public void changesCanceled(EditableContext context);

	public void changesCommited(EditableContext context);

	public void errorOccured(EditableContext context,OmeaException error);

	public void objectChanged(EditableContext context,OmeaObjectId id);

	public void stateChanged(EditableContext context);
}
