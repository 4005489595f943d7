/*
 * Resolves classes, methods and fields by name and keeps each result in a static concurrent map,
 * so repeated reflective calls skip the lookup. A method lookup turns its parameter type names
 * into classes through lookupClass, using the loader of the target class. A field lookup by class
 * name also goes through lookupClass, so one call can fill two caches. Every member found is made
 * accessible before it is cached. Failed lookups surface as ReflectionLookupException, except the
 * field lookup by Class, which lets NoSuchFieldException through.
 */
package com.dorratra.field.spring.addon;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings(
{"rawtypes", "unchecked"})
public class ReflectionLookupStore
{
  // Parameter list for zero-argument lookups. As part of a key it becomes an empty list, so
  // no-argument methods get their own cache entries.
  private static final String[] EMPTY_STRING=new String[0];

  // Concurrent maps let tracer threads share lookups. Two threads may both miss and resolve the
  // same member; the later put just replaces an equal entry. Keys hold the classes and loaders
  // themselves, so same-named classes of different loaders never share an entry.
  private static Map<List<Object>, Method> methodReflectionCache=new ConcurrentHashMap<List<Object>, Method>();

  // Keyed by loader and class name, so each name resolves once per loader.
  private static Map<List<Object>, Class> classReflectionCache=new ConcurrentHashMap<List<Object>, Class>();

  // Keyed by class, field name and the public flag.
  private static Map<List<Object>, Field> fieldReflectionCache=new ConcurrentHashMap<List<Object>, Field>();

  // Shares cache entries with calls that pass an empty types array.
  public static Method lookupMethod(Object s, String methodName, boolean methodPublic, IModuleFeedbackChannel modulefeedback)
    throws ReflectionLookupException
  {
    return lookupMethod(s, methodName, EMPTY_STRING, methodPublic, modulefeedback);
  }

  // A null s throws NullPointerException here, outside the wrapping done in lookupMethodOnClass.
  public static Method lookupMethod(Object s, String methodName, String types[], boolean methodPublic, IModuleFeedbackChannel modulefeedback)
    throws ReflectionLookupException
  {
    Class<?> clazz=s.getClass();
    return lookupMethodOnClass(clazz, methodName, types, methodPublic, modulefeedback);
  }

  public static Method lookupMethodOnClass(Class methodClass, String methodName, String types[], boolean methodPublic, IModuleFeedbackChannel modulefeedback)
    throws ReflectionLookupException
  {
    // Declared outside the try so the error message can list the resolved types. It stays null
    // when resolving them fails, and the message then shows no parameters.
    Class[] typesToBePassed=null;
    try
    {
      // The class, the name, the parameter type names and the kind of lookup: each overload and
      // each kind is cached apart.
      List<Object> key=Arrays.asList(methodClass, methodName, Arrays.asList(types), methodPublic);
      Method m=methodReflectionCache.get(key);
      if (m==null)
      {
        // Parameter names are resolved only on a cache miss, through methodClass's own loader.
        typesToBePassed=ReflectionLookupStore.resolveParameterStrings(types, methodClass.getClassLoader());
        // getMethod finds public methods, inherited ones included. getDeclaredMethod finds any
        // visibility, but only on methodClass itself.
        if (methodPublic)
        {
          m=methodClass.getMethod(methodName, typesToBePassed);
        } else
        {
          m=methodClass.getDeclaredMethod(methodName, typesToBePassed);
        }
        // If this throws, the catch wraps the failure and nothing is cached.
        m.setAccessible(true);
        methodReflectionCache.put(key, m);
      }
      return m;
    }
    catch (Exception e)
    {
      // Builds the parameter text from the resolved types, e.g. "java.lang.String;int;" for a
      // method taking a String and an int.
      StringBuffer sb=new StringBuffer();
      if (typesToBePassed!=null)
      {
        for (int i=0; i<typesToBePassed.length; i++)
        {
          sb.append(typesToBePassed[i].getName());
          sb.append(";");
        }
      }
      StringBuffer methodList=new StringBuffer();
      // Only public methods are listed, even after a non-public lookup fails.
      Method[] methods=methodClass.getMethods();
      for (int j=0; j<methods.length; j++)
      {
        methodList.append(methods[j].toString());
        methodList.append(";");
      }
      modulefeedback.error("Available methods on class "+methodClass.getName()+": "+methodList.toString());
      throw new ReflectionLookupException("Error looking up method "+methodName+" on "+methodClass+" with parameters "+sb.toString(), e);
    }
  }

  // Returns the classes in the order of typeNames, and an empty array for empty input. The first
  // name that fails to load aborts the whole call.
  public static Class[] resolveParameterStrings(String typeNames[], ClassLoader targetClassLoader)
    throws ReflectionLookupException
  {
    Class classes[]=new Class[typeNames.length];
    for (int i=0; i<typeNames.length; i++)
    {
      String className=typeNames[i];
      classes[i]=ReflectionLookupStore.lookupClass(className, targetClassLoader);
    }
    return classes;
  }

  public static Class lookupClass(String classString, ClassLoader classloader)
    throws ReflectionLookupException
  {
    try
    {
      // A null classString makes Class.forName throw NullPointerException, which is wrapped like
      // any other failure.
      List<Object> key=Arrays.asList(classloader, classString);
      Class clazz=classReflectionCache.get(key);
      if (clazz==null)
      {
        // Passing false loads the class without running its static initializers.
        clazz=Class.forName(classString, false, classloader);
        classReflectionCache.put(key, clazz);
      }
      return clazz;
    }
    catch (Exception e)
    {
      throw new ReflectionLookupException("Error looking up class "+classString, e);
    }
  }

  // Wraps every failure with the class name in the message. A failing class lookup therefore
  // arrives wrapped twice.
  public static Field lookupField(ClassLoader classloader, String classString, String fieldName, boolean fieldPublic)
    throws ReflectionLookupException
  {
    try
    {
      Class clazz=ReflectionLookupStore.lookupClass(classString, classloader);
      return lookupField(clazz, fieldName, fieldPublic);
    }
    catch (Exception e)
    {
      throw new ReflectionLookupException("Error looking up field "+fieldName+" on class "+classString, e);
    }
  }

  // Unlike the loader-based overload, this one lets NoSuchFieldException and SecurityException
  // through unwrapped.
  static Field lookupField(Class clazz, String fieldName, boolean fieldPublic)
    throws ReflectionLookupException, NoSuchFieldException, SecurityException
  {
    // Fields have their own map, so these keys never meet method keys.
    List<Object> key=Arrays.asList(clazz, fieldName, fieldPublic);
    Field field=fieldReflectionCache.get(key);
    if (field==null)
    {
      // getField searches public fields through superclasses and interfaces. getDeclaredField sees
      // only fields declared on clazz, of any visibility.
      if (fieldPublic)
      {
        field=clazz.getField(fieldName);
      } else
      {
        field=clazz.getDeclaredField(fieldName);
      }
      // A failing setAccessible throws before put, so nothing is cached.
      field.setAccessible(true);
      fieldReflectionCache.put(key, field);
    }
    return field;
  }
}
