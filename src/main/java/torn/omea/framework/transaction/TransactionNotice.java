/*
 * Carries the id of a committed transaction and the sets of ids it created, changed and deleted,
 * as one serializable value passed to transactionCommited listeners.
 */
package torn.omea.framework.transaction;

import java.io.Serializable;
import java.util.Set;

/**
 * What a committed transaction did: the ids of the objects it created, changed and deleted.
 */
public class TransactionNotice implements Serializable
{
	private final Comparable transactionId;
	private final Set createdObjects;
	private final Set changedObjects;
	private final Set deletedObjects;

	public TransactionNotice(Comparable transactionId,Set createdObjects,Set changedObjects,Set deletedObjects)
	{
		this.transactionId=transactionId;
		// The sets are kept as given and returned as they are by the getters, so the notice
		// changes whenever the caller changes those sets.
		this.createdObjects=createdObjects;
		this.changedObjects=changedObjects;
		this.deletedObjects=deletedObjects;
	}

	public Comparable getTransactionId()
	{
		return transactionId;
	}

	public Set getCreatedObjects()
	{
		return createdObjects;
	}

	public Set getChangedObjects()
	{
		return changedObjects;
	}

	public Set getDeletedObjects()
	{
		return deletedObjects;
	}

	public String toString()
	{
		return "transaction "+transactionId+": created "+createdObjects+", changed "+changedObjects+", deleted "+deletedObjects;
	}
}
