/*
 * Wraps an object that implements java.sql.SQLType and reaches that interface only through
 * reflection, so this class still loads on a runtime without it. The static block looks the
 * interface up by name and, if it is found, caches its getName, getVendor and getVendorTypeNumber
 * methods. If it is not found, isSQLType is false for every object, so the constructor rejects
 * everything. Each getter invokes its cached method on the wrapped object and rethrows any failure
 * as a RuntimeException.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

import java.lang.reflect.Method;

public final class SqlTypeWrapper
{
	private static final Class<?> s_sqlTypeClass;
	private static Method s_getNameMethod;
	private static Method s_getVendorMethod;
	private static Method s_getVendorTypeNumberMethod;

	private final Object m_wrapped;

	static
	{
		Class<?> sqlType = null;
		try
		{
			 sqlType = Class.forName("java.sql.SQLType");
		}
		catch (ClassNotFoundException e)
		{
			// java.sql.SQLType is not available on this runtime; leave the class unset.
		}
		s_sqlTypeClass = sqlType;
		if (s_sqlTypeClass != null)
		{
			try
			{
				s_getNameMethod = s_sqlTypeClass.getDeclaredMethod("getName");
				s_getVendorMethod = s_sqlTypeClass.getDeclaredMethod("getVendor");
				s_getVendorTypeNumberMethod = s_sqlTypeClass.getDeclaredMethod("getVendorTypeNumber");
			}
			catch (Exception e)
			{
				// If SQLType exists but lacks one of these methods, initializing this class fails.
				throw new RuntimeException(e);
			}
		}
		else
		{
			s_getNameMethod = null;
			s_getVendorMethod = null;
			s_getVendorTypeNumberMethod = null;
		}
	}
	
	public SqlTypeWrapper(Object wrapped)
	{
		if (!isSQLType(wrapped))
		{
			throw new RuntimeException(String.format(
				"object to wrap must implement java.sql.SQLType, was of type \"%s\" that did not!",
			   	wrapped.getClass().getCanonicalName()));
		}
		m_wrapped = wrapped;
	}

	public static boolean isSQLType(Object type)
	{
		// Null is never accepted, since isInstance(null) returns false.
		return s_sqlTypeClass != null && s_sqlTypeClass.isInstance(type);
	}
	
	public String getName()
	{
		try
		{
			return (String) s_getNameMethod.invoke(m_wrapped);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public String getVendor()
	{
		try
		{
			return (String) s_getVendorMethod.invoke(m_wrapped);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public Integer getVendorTypeNumber()
	{
		try
		{
			return (Integer) s_getVendorTypeNumberMethod.invoke(m_wrapped);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public Object getWrapped()
	{
		return m_wrapped;
	}
}
