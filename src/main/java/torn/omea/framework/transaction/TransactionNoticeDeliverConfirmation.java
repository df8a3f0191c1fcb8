/*
 * Returned by commitAndClose: the transaction's notice, and a call confirming it was delivered.
 */
package torn.omea.framework.transaction;

public interface TransactionNoticeDeliverConfirmation
{
	public TransactionNotice getNotice();

	public void confirmNoticeDelivered();
}
