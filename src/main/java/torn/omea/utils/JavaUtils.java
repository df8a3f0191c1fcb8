/*
 * Static helpers for null-tolerant equality, password comparison that treats null and empty as
 * equal, string formatting of pool ids, and numeric comparison of dotted version strings.
 */
package torn.omea.utils;

import java.util.Arrays;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;

public class JavaUtils
{
	public static boolean eq(Object o1,Object o2)
	{
		return o1!=null?o1.equals(o2):o2==null;
	}

	public static boolean neq(Object o1,Object o2)
	{
		return o1!=null?!o1.equals(o2):o2!=null;
	}

	public static boolean comparePasswords(byte[] first,byte[] second)
	{
		boolean firstEmpty=(first==null)||(first.length==0);
		boolean secondEmpty=(second==null)||(second.length==0);

		// A null array and a zero-length array count as the same empty password, so only a
		// mismatch in emptiness fails early.
		if (firstEmpty!=secondEmpty)
			return false;

		return firstEmpty?true:Arrays.equals(first,second);
	}

	/**
	 * Takes two strings and checks, if they are equal or both NULL or empty.
	 */
	public static boolean comparePasswords(String pwd1,String pwd2)
	{
		return (pwd1!=null && pwd1.length()!=0)?pwd1.equals(pwd2):(pwd2==null || pwd2.length()==0);
	}

	public static boolean isEmpty(String text)
	{
		return text==null || text.length()==0;
	}

	public static String format(OmeaObjectId id)
	{
		if (id instanceof SimplePool.Id)
		{
			return String.valueOf(((SimplePool.Id)id).getKey());
		}
		else
		if (id instanceof PairPool.Id)
		{
			// Pair ids format recursively as "left:right"; an id of another type formats as null,
			// which appears as the text "null" inside a pair.
			return format(((PairPool.Id)id).getLeft())+':'+format(((PairPool.Id)id).getRight());
		}
		else
			return null;
	}

	/**
	 * Returns -1, 0, +1 if v1 < v2, v1 == v2, v1 > v2. Version names must not contain empty parts.
	 */
	public static int compareVersions(String v1, String v2)
	{
		// Parts are compared numerically, so "1.10" is greater than "1.9"; a non-numeric part
		// throws NumberFormatException.
		for(String s1=v1, s2=v2;;)
		{
			int i1=s1.indexOf('.');
			int i2=s2.indexOf('.');
			if (i1==0)
				throw new RuntimeException("Illegal version name: "+v1);
			if (i2==0)
				throw new RuntimeException("Illegal version name: "+v2);

			int o1=Integer.parseInt(i1==-1?s1:s1.substring(0,i1));
			int o2=Integer.parseInt(i2==-1?s2:s2.substring(0,i2));

			if (o1!=o2)
				return (o1<o2)?-1:1;
			else
			if (i1==-1 && i2==-1)
				return 0;
			else
			{
				// An exhausted version continues as "0", so "1.0" equals "1", while "1.2" against
				// "1.1.9" returns 1 at the second part.
				s1=i1==-1?"0":s1.substring(i1+1);
				s2=i2==-1?"0":s2.substring(i2+1);
			}
		}
	}
}
