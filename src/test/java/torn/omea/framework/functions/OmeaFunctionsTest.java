/*
 * Follows an attribute through a two-step path, bob's dept's head's name, over a map context. Each
 * object read is reported to the tracer in order. A missing reference ends in null, while an
 * unavailable or deleted object fails, naming that object.
 */
package torn.omea.framework.functions;

import static org.junit.Assert.*;
import static torn.omea.framework.queries.QueriesTest.*;

import java.util.ArrayList;

import org.junit.Test;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public class OmeaFunctionsTest
{
	@Test
	public void pathReadsEachObjectAndReportsIt() throws Exception
	{
		MapContext context=new MapContext();
		OmeaObjectId ann=put(context,PERSON,"ann",new Object[] {"name","Ann"}).getId();
		OmeaObjectId sales=put(context,DEPT,"sales",new Object[] {"head",ann}).getId();
		OmeaObjectId bob=put(context,PERSON,"bob",new Object[] {"dept",sales}).getId();
		final ArrayList read=new ArrayList();
		AccessionTracer tracer=new AccessionTracer()
		{
			public void objectAccessed(OmeaObjectId id)
			{
				read.add(id);
			}
		};
		Attribute headName=new Attribute(OmeaFunctions.path(PERSON,"dept.head"),"name");
		assertEquals("Ann",headName.getCachedResult(context,bob,tracer));
		// Each object on the path is read once, the start first.
		assertEquals(java.util.Arrays.asList(new Object[] {bob,sales,ann}),read);
		assertEquals(String.class,headName.getResultClass());
		assertEquals(PERSON,OmeaFunctions.path(PERSON,"dept.head").getResultPool());
		assertEquals(bob,OmeaFunctions.key(PERSON).getCachedResult(context,bob,null));
		// ann has no dept, so the path stops and gives null instead of failing.
		assertNull(headName.getCachedResult(context,ann,null));

		// With sales marked missing, the error names sales, not bob where the path began.
		context.missing.add(sales);
		try
		{
			headName.getCachedResult(context,bob,null);
			fail();
		}
		catch(OmeaObjectUnavailableException e)
		{
			assertEquals(sales,e.getObjectId());
		}
		context.missing.clear();
		// ann, the end of the path, is gone, so reading it reports that it does not exist.
		context.objects.remove(ann);
		try
		{
			headName.getCachedResult(context,bob,null);
			fail();
		}
		catch(OmeaObjectDoesNotExistException e)
		{
			assertEquals("Object does not exist: "+ann,e.getMessage());
		}
	}
}
