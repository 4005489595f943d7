/*
 * Holds process-wide static state filled in by the tracers: the constructed application object, an
 * explicit application name and a joined active-profile string. analyzeApplicationName combines
 * them on demand. An explicit name wins; otherwise it uses the simple name of the application's
 * main class, read reflectively. Either way the profile string is appended.
 */
package com.dorratra.field.spring.boot;

import com.dorratra.introscope.agent.util.ReflectionUtils;

import java.lang.reflect.Method;

/**
 * Caches spring boot initialization parameters.
 * 
 * 
 */
public class SpringBootCache
{

	private static final String UNDEFINED = "undefined";
	private static final String GET_MAIN_APPLICATION_CLASS = "getMainApplicationClass";
	private static final String MAIN_APPLICATION_CLASS = "mainApplicationClass";
	/**
	 * Cached on first use so the reflective lookup runs once; methodExists turns false on the
	 * first failure and the getter path is then never tried again.
	 */
	private static Method getAppClassMethod;
	private static boolean methodExists = true;
	

	/**
	 * Published as a string metric by SpringBootPropertyTracer when it starts a trace.
	 */
	public static final String SPRINGBOOTPACKAGEVERSION = "1.1.0";
	// set to true when spring application is found
	private static boolean isSpringBootContainer = false;

	// spring application object.
	private static Object springApplication;

	// applicationName
	private static String applicationName;
	private static String profileString;

	public static void setSpringApplication(Object springApplicationObject)
	{
		springApplication = springApplicationObject;
		// This flag is what switches SpringBootFilterTracer on.
		isSpringBootContainer = true;
	}

	public static void setApplicationName(String name)
	{
		applicationName = name;
	}

	public static String analyzeApplicationName()
	{
		// Example with no explicit name, main class com.example.OrdersApp and no profiles: the
		// result is "OrdersApp". With neither a name nor an application object, the result is
		// "undefined".
		String name = UNDEFINED;
		if (applicationName != null)
		{
			name = applicationName;
		}
		else if (springApplication != null)
		{
			name = extractApplicationNameFromMainClass(name);
		}
		if (!UNDEFINED.equals(name) && profileString != null && !profileString.equals(""))
		{
			// Appends the profile suffix, e.g. "orders" with profiles "dev-eu" gives
			// "orders-dev-eu". An empty profile string, or no name, adds nothing.
			name += "-" + profileString;
		}
		return name;
	}

	private static String extractApplicationNameFromMainClass(String name)
	{
		Class<?> cls = null;
		// A failed lookup or invoke clears the flag, and the check below then falls through to the
		// field read in the same call.
		if (methodExists)
		{
			try
			{
				if (getAppClassMethod == null)
				{
					getAppClassMethod = springApplication.getClass().getMethod(GET_MAIN_APPLICATION_CLASS);
					getAppClassMethod.setAccessible(true);
				}
				cls = (Class<?>) getAppClassMethod.invoke(springApplication);
			}
			catch (Exception e)
			{
				methodExists = false;
			}
		}

		if (!methodExists)
		{
			try
			{
				// Fallback reads the field directly; any failure is swallowed, leaving cls null so
				// the passed-in name is returned unchanged.
				cls = (Class<?>) ReflectionUtils.getFieldValueFromClass(springApplication, springApplication.getClass(), MAIN_APPLICATION_CLASS, false);
			}
			catch (Exception e)
			{

			}
		}

		if (cls != null)
		{
			String className = cls.getName();
			// Keeps the text after the last dot, so "a.b.Outer$Inner" gives "Outer$Inner". A class
			// with no package gives lastIndexOf -1, and the whole name is kept.
			name = className.substring(className.lastIndexOf(".") + 1);
		}
		return name;
	}

	public static void setProfiles(String profiles)
	{
		profileString = profiles;
	}

	public static boolean isSpringBootContainer()
	{
		return isSpringBootContainer;
	}
	
}
