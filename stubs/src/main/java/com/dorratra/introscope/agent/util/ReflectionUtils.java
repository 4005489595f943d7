// Stand-in for the agent's reflection helpers: plain JDK reflection.
package com.dorratra.introscope.agent.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils
{
    public static Object invokeMethodOnObject(Object target, String methodName, boolean isPublic, IModuleFeedbackChannel feedback)
        throws IllegalAccessException, InvocationTargetException, ReflectionLookupException
    {
        return invokeMethodOnObject(target.getClass(), target, methodName, new String[0], new Object[0], isPublic, feedback);
    }

    public static Object invokeMethodOnObject(Object target, String methodName, String[] parameterTypeNames, Object[] args,
                                              boolean isPublic, IModuleFeedbackChannel feedback)
        throws IllegalAccessException, InvocationTargetException, ReflectionLookupException
    {
        return invokeMethodOnObject(target.getClass(), target, methodName, parameterTypeNames, args, isPublic, feedback);
    }

    /**
     * Calls the method found from lookupClass: a public one (inherited ones too) or, when isPublic
     * is false or no public one is found, one declared in lookupClass or a superclass of it.
     */
    public static Object invokeMethodOnObject(Class<?> lookupClass, Object target, String methodName, String[] parameterTypeNames,
                                              Object[] args, boolean isPublic, IModuleFeedbackChannel feedback)
        throws IllegalAccessException, InvocationTargetException, ReflectionLookupException
    {
        Method method = null;
        try
        {
            Class<?>[] types = new Class<?>[parameterTypeNames.length];
            for (int i = 0; i < types.length; i++)
            {
                types[i] = Class.forName(parameterTypeNames[i], false, lookupClass.getClassLoader());
            }
            if (isPublic)
            {
                try
                {
                    method = lookupClass.getMethod(methodName, types);
                }
                catch (NoSuchMethodException e)
                {
                    // a protected method (such as a protocol's getType) is found below
                }
            }
            for (Class<?> type = lookupClass; method == null && type != null; type = type.getSuperclass())
            {
                try
                {
                    method = type.getDeclaredMethod(methodName, types);
                }
                catch (NoSuchMethodException e)
                {
                    // look in the superclass
                }
            }
            if (method == null)
            {
                throw new NoSuchMethodException(lookupClass.getName() + "." + methodName);
            }
            method.setAccessible(true);
        }
        catch (Exception e)
        {
            feedback.debug("Reflective lookup of " + methodName + " failed: " + e);
            throw new ReflectionLookupException("Cannot find method " + methodName, e);
        }
        return method.invoke(target, args);
    }

    public static Object getFieldValueFromClass(Object target, Class<?> declaringClass, String fieldName, boolean isPublic)
        throws NoSuchFieldException, IllegalAccessException, ReflectionLookupException
    {
        Field field = isPublic ? declaringClass.getField(fieldName) : declaringClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(target);
    }

    /** '|' separates the segments of a metric name, so it becomes '_'; ':' is kept. */
    public static String formatToBeResourceSafe(String value)
    {
        return value.replace('|', '_');
    }
}
