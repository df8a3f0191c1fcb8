/*
 * Receives a context's events: a committed transaction's notice, opening, and closing.
 */
package torn.omea.framework.core;

import torn.omea.framework.transaction.TransactionNotice;

public interface ContextListener
{
	public void transactionCommited(TransactionNotice notice);

	public void contextOpened();

	public void contextClosed();
}
