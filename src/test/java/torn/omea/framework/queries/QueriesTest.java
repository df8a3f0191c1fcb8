/*
 * Tests how queries decide membership in memory through fitsCached, against a MapContext filled
 * with a few person and dept objects. MapContext's getCached reports ids listed in missing as
 * unavailable and ids absent from objects as nonexistent, which lets the tests tell a failed fetch
 * apart from a dangling reference. The put helper builds each object from alternating name and
 * value slots. Each test reads the ann, sales and bob fixture, and some change the context's maps
 * first.
 */
package torn.omea.framework.queries;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

import torn.omea.framework.core.*;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.*;
import torn.omea.framework.functions.*;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;

public class QueriesTest
{
	/** Objects at hand in a map; ids in <code>missing</code> are not at hand; ids in neither do not exist. */
	public static class MapContext extends AbstractContext
	{
		/**
		 * Maps OmeaObjectId to OmeaObject; both getCached and select read from here.
		 */
		public final HashMap objects=new HashMap();
		public final HashSet missing=new HashSet();

		/**
		 * missing is checked before objects, so an id that is stored and also listed as missing is
		 * still reported unavailable; an id in neither gets the does-not-exist error from
		 * OmeaErrors.
		 */
		public OmeaObject getCached(OmeaObjectId id,boolean errorIfNone) throws OmeaObjectUnavailableException,OmeaObjectDoesNotExistException
		{
			if (missing.contains(id))
				throw new OmeaObjectUnavailableException(id);
			if (!objects.containsKey(id))
				throw OmeaErrors.objectDoesNotExist(id);
			return (OmeaObject)objects.get(id);
		}

		/**
		 * Scans every stored id and keeps the objects that are in the query's pool and fit it. A
		 * failure while testing one id does not stop the scan; it is held and surfaces only when
		 * the result is iterated.
		 */
		public QueryResult select(Query query)
		{
			final ArrayList found=new ArrayList();
			OmeaException error=null;
			for(Iterator i=objects.keySet().iterator(); i.hasNext();)
			{
				OmeaObjectId id=(OmeaObjectId)i.next();
				try
				{
					if (query.getPool().contains(id) && query.fitsCached(this,id))
						found.add(objects.get(id));
				}
				catch(OmeaException e)
				{
					// Each later failure overwrites an earlier one, so only the last is reported.
					error=e;
				}
			}
			// Copied into a final local so the anonymous result can capture it.
			final OmeaException failure=error;
			return new QueryResult()
			{
				public boolean hasNext() throws OmeaException
				{
					// Thrown on every call, before any found object is handed out.
					if (failure!=null)
						throw failure;
					return !found.isEmpty();
				}

				public OmeaObject next()
				{
					// Hands out and drops the head of the list; the order follows HashMap key
					// iteration, so it is unspecified.
					return (OmeaObject)found.remove(0);
				}
			};
		}

		/**
		 * Any use of these operations fails at once with UnsupportedOperationException.
		 */
		public OmeaObject getCached(OmeaObjectId id) { throw new UnsupportedOperationException(); }
		public boolean isOpen() { throw new UnsupportedOperationException(); }
		public ContextMetaData getMetaData() { throw new UnsupportedOperationException(); }
		public OmeaObject get(OmeaObjectId id) { throw new UnsupportedOperationException(); }
		public OmeaObject get(OmeaObjectId id,boolean errorIfNone) { throw new UnsupportedOperationException(); }
		public void getLater(OmeaObjectId id,QueryMonitor monitor) { throw new UnsupportedOperationException(); }
		public QueryResult select(Query query,int maxAllowed) { throw new UnsupportedOperationException(); }
		public void selectLater(Query query,QueryMonitor monitor) { throw new UnsupportedOperationException(); }
		public IsolatedContext createTransaction() { throw new UnsupportedOperationException(); }
	}

	/** person(name, born, boss -> person, dept -> dept), dept(title, head -> person) */
	public static final ContextMetaData META=new ContextMetaData();
	/**
	 * References name their target pool by its name within META, so person can point to dept
	 * before DEPT is built.
	 */
	public static final SimplePool PERSON=new SimplePool(META,"person").addAttribute("name",String.class).addAttribute("born",Date.class)
		.addReference("boss","person").addReference("dept","dept");
	public static final SimplePool DEPT=new SimplePool(META,"dept").addAttribute("title",String.class).addReference("head","person");

	/**
	 * slots alternates attribute name and value, e.g. {"name","Sales","boss",ann} sets name and
	 * then boss; an odd length fails at slots[i+1]. An earlier object with the same id is
	 * replaced.
	 */
	public static OmeaObject put(MapContext context,SimplePool pool,Object key,Object[] slots)
	{
		OmeaObject object=new OmeaObject(pool.createId(key),true);
		for(int i=0; i<slots.length; i+=2)
			object.set((String)slots[i],slots[i+1]);
		context.objects.put(object.getId(),object);
		return object;
	}

	/**
	 * JUnit builds a new instance per test, so changes to objects or missing do not carry into
	 * other tests.
	 */
	final MapContext context=new MapContext();
	/**
	 * The literal % in Ann's name lets the like tests tell escaped wildcards from real ones; ann
	 * has no boss and no dept.
	 */
	final OmeaObjectId ann=put(context,PERSON,"ann",new Object[] {"name","Ann 50%","born",new Date(1000)}).getId();
	final OmeaObjectId sales=put(context,DEPT,"sales",new Object[] {"title","Sales","head",ann}).getId();
	/**
	 * bob's name equals the sales title, which the attribute-comparison tests depend on.
	 */
	final OmeaObjectId bob=put(context,PERSON,"bob",new Object[] {"name","Sales","boss",ann,"dept",sales}).getId();
	/**
	 * Never stored, so it does not exist in the context.
	 */
	final OmeaObjectId gone=PERSON.createId("gone");

	boolean like(String template,boolean caseSensitive) throws Exception
	{
		return new IsLike(OmeaFunctions.attribute(PERSON,"name"),template,caseSensitive).fitsCached(context,ann);
	}

	@Test
	public void isLikeWildcardsEscapeAndCase() throws Exception
	{
		// Traced on "Ann 50%": A matches A, % takes "nn ", 5 matches 5, _ takes 0, and the escaped
		// \% matches the literal %.
		assertTrue(like("A%5_\\%",true));
		// Here \_ needs a literal underscore after the 5, but the name has 0 there.
		assertFalse(like("A%5\\_%",true));
		assertFalse(like("ann%",true));
		assertTrue(like("ann%",false));
		// A nonexistent object fits no query instead of raising an error, and so does a stored
		// object whose attribute is null.
		assertFalse(new IsLike(OmeaFunctions.attribute(DEPT,"title"),"%",true).fitsCached(context,DEPT.createId("none")));
		put(context,PERSON,"nameless",new Object[0]);
		assertFalse(new IsLike(OmeaFunctions.attribute(PERSON,"name"),"%",true).fitsCached(context,PERSON.createId("nameless")));
	}

	@Test
	public void logicIdentitiesAndFixed() throws Exception
	{
		Query isAnn=new ObjectIdentity(ann);
		assertTrue(Queries.and(isAnn,Queries.oneOf(Arrays.asList(new Object[] {bob,ann}))).fitsCached(context,ann));
		assertFalse(Queries.and(isAnn,Queries.oneOf(Collections.singleton(bob))).fitsCached(context,ann));
		// none never fits, so the result equals the negation: true for bob, false for ann.
		assertTrue(new Alternative(Queries.none(PERSON),new Negative(isAnn)).fitsCached(context,bob));
		assertFalse(new Alternative(Queries.none(PERSON),new Negative(isAnn)).fitsCached(context,ann));
	}

	@Test
	public void compareValuesDatesAndAttributes() throws Exception
	{
		Attribute born=OmeaFunctions.attribute(PERSON,"born");
		FixedValue second=new FixedValue(PERSON,new Date(1000));
		assertTrue(new IsEqual(born,second).fitsCached(context,ann));
		// ann was born exactly at the bound, so the third argument decides: false excludes
		// equality, true includes it.
		assertFalse(new BeforeDate(born,second,false).fitsCached(context,ann));
		assertTrue(new BeforeDate(born,second,true).fitsCached(context,ann));
		assertFalse(new AfterDate(born,second,false).fitsCached(context,ann));
		assertTrue(new AfterDate(born,new FixedValue(PERSON,new Date(0)),false).fitsCached(context,ann));
		// bob's born is null, so even the inclusive bound does not fit.
		assertFalse(new BeforeDate(born,second,true).fitsCached(context,bob)); // null born
		// Follows bob's dept to sales and reads its title "Sales", which equals bob's name; ann
		// has no dept, so her comparison fails.
		Attribute deptTitle=new Attribute(OmeaFunctions.reference(PERSON,"dept"),"title");
		assertTrue(new IsEqual(OmeaFunctions.attribute(PERSON,"name"),deptTitle).fitsCached(context,bob));
		assertFalse(new IsEqual(OmeaFunctions.attribute(PERSON,"name"),deptTitle).fitsCached(context,ann));
	}

	@Test
	public void pathsThroughReferences() throws Exception
	{
		// For bob, dept.head reaches ann and boss is ann, so they match; ann has neither, and the
		// two empty sides do not count as a match.
		Query headIsBoss=new IdentityBranching(OmeaFunctions.path(PERSON,"dept.head"),OmeaFunctions.reference(PERSON,"boss"));
		assertTrue(headIsBoss.fitsCached(context,bob));
		assertFalse(headIsBoss.fitsCached(context,ann));
		Query inSales=new RemoteQuery(OmeaFunctions.reference(PERSON,"dept"),new ObjectIdentity(sales));
		assertTrue(inSales.fitsCached(context,bob));
		assertFalse(inSales.fitsCached(context,ann));
		assertTrue(new NullReference(OmeaFunctions.reference(PERSON,"boss")).fitsCached(context,ann));
		assertFalse(new NullReference(OmeaFunctions.reference(PERSON,"boss")).fitsCached(context,bob));
		// Per the asserts, ann fits because bob's boss reference points at her, while no person
		// names bob as boss.
		Query bossOfSomeone=new ExistsQuery(OmeaFunctions.reference(PERSON,"boss"),new FixedQuery(PERSON,true));
		assertTrue(bossOfSomeone.fitsCached(context,ann));
		assertFalse(bossOfSomeone.fitsCached(context,bob));
	}

	@Test
	public void unavailableIsReportedAndNonexistentDoesNotFit() throws Exception
	{
		Query inSales=new RemoteQuery(OmeaFunctions.reference(PERSON,"dept"),
			new IsLike(OmeaFunctions.attribute(DEPT,"title"),"Sales",true));
		Query bossOfSomeone=new ExistsQuery(OmeaFunctions.reference(PERSON,"boss"),new FixedQuery(PERSON,true));
		// Fetching sales now throws, and the exception carries the id that could not be fetched.
		context.missing.add(sales);
		try
		{
			inSales.fitsCached(context,bob);
			fail();
		}
		catch(OmeaObjectUnavailableException e)
		{
			assertEquals(sales,e.getObjectId());
		}
		// With bob unavailable the exists test on ann also fails, and the error reports ann's id,
		// not bob's.
		context.missing.add(bob);
		try
		{
			bossOfSomeone.fitsCached(context,ann);
			fail();
		}
		catch(OmeaObjectUnavailableException e)
		{
			assertEquals(ann,e.getObjectId());
		}
		// Once sales is gone from the map, bob's dept reference dangles and yields a plain false,
		// as does the never-stored id.
		context.missing.clear();
		context.objects.remove(sales);
		assertFalse(inSales.fitsCached(context,bob));
		assertFalse(inSales.fitsCached(context,gone));
	}
}
