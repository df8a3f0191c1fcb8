/*
 * Iterates over a query's objects; each step may throw an OmeaException.
 */
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

public interface QueryResult
{
	public boolean hasNext() throws OmeaException;

	public OmeaObject next() throws OmeaException;
}
