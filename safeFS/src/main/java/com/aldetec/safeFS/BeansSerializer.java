/*
 * Converts objects to and from java.beans XML, as bytes or as UTF-8 text, and wraps any failure in
 * the unchecked SafeException.
 */
package com.aldetec.safeFS;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class BeansSerializer extends SafeSerializer
{
	public Object transformToObject(byte[] bytes)
	{
		XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(bytes));
		return decoder.readObject();
	}

	public byte[] transformToByteArray(Object obj)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(baos);
		// Only the top-level object's class gets the enum delegate, which writes the constant as a
		// call to valueOf with its name.
		if (obj instanceof Enum)
		{
			encoder.setPersistenceDelegate(obj.getClass(),
					new EnumPersistenceDelegate());
		}
		encoder.writeObject(obj);
		encoder.close();
		return baos.toByteArray();
	}

	public String transformToString(Object object)
	{
		// Null becomes the empty string, and the String reader maps null or blank text back to
		// null, so null survives a round trip.
		if (object == null)
		{
			return "";
		}

		try
		{
			return new String(transformToByteArray(object), "UTF-8");
		}
		catch (Exception e)
		{
			throw new SafeException(e);
		}
	}

	public Object transformToObject(String string)
	{
		if (string == null || string.trim().length() == 0)
		{
			return null;
		}

		try
		{
			return transformToObject(string.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			throw new SafeException(e);
		}
	}

	private class EnumPersistenceDelegate extends PersistenceDelegate
	{
		protected boolean mutatesTo(Object oldInstance, Object newInstance)
		{
			// Enum constants are singletons, so only the identical instance counts as already
			// matching.
			return (oldInstance == newInstance);
		}

		protected Expression instantiate(Object oldInstance, Encoder out)
		{
			Enum e = (Enum) oldInstance;
			return new Expression(e, e.getClass(), "valueOf",
					new Object[] { e.name() });
		}
	}
}
