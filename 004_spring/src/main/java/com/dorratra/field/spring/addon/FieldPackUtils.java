/*
 * Static helpers that call methods and read fields by name, resolving each one through
 * ReflectionLookupStore so a lookup is done once and then reused from its caches. The instance
 * calls resolve methods on the runtime class of the object passed in. The class-based call loads a
 * class by name from a given loader and invokes a static method on it. Failed lookups reach
 * callers as ReflectionLookupException, while errors from access checks or from the invoked code
 * pass through as the standard reflection exceptions.
 */
package com.dorratra.field.spring.addon;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FieldPackUtils
{
  public static final char kIllegalResourceChars[] =
  {
    ':'
  };

  /**
   * Looks up a no-argument method on the runtime class of s and calls it. A null s throws
   * NullPointerException from s.getClass() before any lookup is tried.
   */
  public static Object invokeMethodOnObject(Object s, String methodName, boolean methodPublic, IModuleFeedbackChannel moduleFeedback)
    throws IllegalAccessException, IllegalArgumentException,
  InvocationTargetException, ReflectionLookupException
  {
    Method m=ReflectionLookupStore.lookupMethod(s, methodName, methodPublic, moduleFeedback);
    return m.invoke(s);
  }

  /**
   * The names in types are resolved through the loader of s's class. values must match them in
   * count and order, or Method.invoke throws IllegalArgumentException.
   */
  public static Object invokeMethodOnObject(Object s, String methodName, String types[], Object values[], boolean methodPublic, IModuleFeedbackChannel moduleFeedback)
    throws IllegalAccessException, IllegalArgumentException,
  InvocationTargetException, ReflectionLookupException
  {
    Method m=ReflectionLookupStore.lookupMethod(s, methodName, types, methodPublic, moduleFeedback);
    return m.invoke(s, values);
  }

  /**
   * The null receiver in invoke means only a static method succeeds. An instance method here gives
   * NullPointerException.
   */
  public static Object invokeMethodOnClass(ClassLoader classloader, String className, String methodName, String types[], Object values[], boolean methodPublic, IModuleFeedbackChannel moduleFeedback)
    throws ReflectionLookupException, IllegalAccessException,
  IllegalArgumentException, InvocationTargetException
  {
    Class<?> clazz=ReflectionLookupStore.lookupClass(className, classloader);
    Method m=ReflectionLookupStore.lookupMethodOnClass(clazz, methodName, types, methodPublic, moduleFeedback);
    return m.invoke(null, values);
  }

  public static String formatToBeResourceSafe(String s)
  {
    return StringUtils.replaceIllegalChars(s, kIllegalResourceChars, '_');
  }

  /**
   * Reports existence by trying the cached lookup, so a hit also fills the cache. A miss returns
   * false, but the lookup still sends the class's public method list to moduleFeedback as an
   * error.
   */
  public static boolean checkMethodExists(Object s, String methodName, boolean methodPublic, IModuleFeedbackChannel moduleFeedback)
  {
    try
    {
      ReflectionLookupStore.lookupMethod(s, methodName, methodPublic, moduleFeedback);
      return true;
    }
    catch (ReflectionLookupException e)
    {
      return false;
    }
  }

  /**
   * Loads className from classloader and reads fieldName from callableObject, which may be null
   * only for a static field.
   */
  public static Object getFieldValueFromClass(ClassLoader classloader, Object callableObject, String className, String fieldName, boolean fieldPublic)
    throws ReflectionLookupException, IllegalArgumentException, IllegalAccessException
  {
    Field field=ReflectionLookupStore.lookupField(classloader, className, fieldName, fieldPublic);
    return field.get(callableObject);
  }

  /**
   * The field is looked up on clazz as given, not on the runtime class of callableObject.
   */
  public static Object getFieldValueFromClass(Object callableObject, Class<?> clazz, String fieldName, boolean fieldPublic)
    throws NoSuchFieldException, SecurityException,
  ReflectionLookupException, IllegalArgumentException, IllegalAccessException
  {
    Field field=ReflectionLookupStore.lookupField(clazz, fieldName, fieldPublic);
    return field.get(callableObject);
  }
}
