/*
 * Receives the objects of a query run later, its error, or its completion.
 */
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

public interface QueryMonitor
{
	public void performObject(OmeaObject object);

	public void queryError(OmeaException error);

	public void queryCompleted();
}
