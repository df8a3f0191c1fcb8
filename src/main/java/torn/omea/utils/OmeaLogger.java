/*
 * Hands out java.util.logging loggers by name through Logger.getLogger.
 */
package torn.omea.utils;

import java.util.logging.Logger;

public class OmeaLogger
{
	public static Logger getLogger(String name)
	{
		return Logger.getLogger(name);
	}
}
