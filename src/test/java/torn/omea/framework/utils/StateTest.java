/*
 * Checks that getState finds a State constant on a holder class by its code, gives null for a null
 * code and throws IllegalArgumentException for an unknown one. Also checks that a serialized copy
 * is a distinct object that still equals the constant, while a same-code anonymous subclass does
 * not equal it.
 */
package torn.omea.framework.utils;

import static org.junit.Assert.*;

import java.io.*;

import org.junit.Test;

public class StateTest
{
	public static class Colors
	{
		public static final State RED=new State("R");
		public static final State GREEN=new State("G");
	}

	@Test
	public void getStateFindsTheConstantAndACopyEqualsIt() throws Exception
	{
		assertSame(Colors.GREEN,State.getState(Colors.class,"G"));
		assertNull(State.getState(Colors.class,null));
		try
		{
			State.getState(Colors.class,"B");
			fail();
		}
		catch(IllegalArgumentException e)
		{
		}
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(Colors.RED);
		Object copy=new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertNotSame(Colors.RED,copy);
		assertEquals(Colors.RED,copy);
		assertFalse(Colors.RED.equals(new State("R") {}));
	}
}
