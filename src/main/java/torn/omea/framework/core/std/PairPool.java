/*
 * Extends the single-key pool with ids made of two other ids, left and right, which may belong to
 * different pools. Two pair ids are equal when the pool and both parts are equal. The hash mixes
 * the three hashes with the factor 31 to match.
 */
package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.meta.ContextMetaData;

/**
 * A pool whose objects are identified by a pair of ids, for example the links of a relation.
 */
public class PairPool extends SimplePool
{
	public static class Id implements OmeaObjectId
	{
		private final PairPool pool;
		private final OmeaObjectId left;
		private final OmeaObjectId right;

		public Id(PairPool pool,OmeaObjectId left,OmeaObjectId right)
		{
			this.pool=pool;
			this.left=left;
			this.right=right;
		}

		public OmeaPool getPool()
		{
			return pool;
		}

		public OmeaObjectId getLeft()
		{
			return left;
		}

		public OmeaObjectId getRight()
		{
			return right;
		}

		public boolean equals(Object o)
		{
			// Left and right are taken as non-null, since equals and hashCode call them directly.
			return o instanceof Id && pool.equals(((Id)o).pool) && left.equals(((Id)o).left) && right.equals(((Id)o).right);
		}

		public int hashCode()
		{
			return (pool.hashCode()*31+left.hashCode())*31+right.hashCode();
		}

		public String toString()
		{
			return pool.getId()+"#"+left+":"+right;
		}
	}

	public PairPool(ContextMetaData metaData,String id)
	{
		super(metaData,id);
	}

	public Id createId(OmeaObjectId left,OmeaObjectId right)
	{
		return new Id(this,left,right);
	}
}
