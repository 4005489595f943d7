// Stand-in for the agent's dynamic instrumentation. Bytecode is not rewritten: classes and
// methods are looked up by reflection, and each instrumentation request is printed.
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DynamicInstrumentationTransformer implements IDynamicInstrumentationTransformer, IDynamicInstrumentationService,
    ICodeIntrospectionService, IClassRedefinitionDelegate.IRedefinedClassRepository
{
    private static final int BUSY = 0x100;

    private final IAgent agent;
    private final AtomicInteger requestsInProgress = new AtomicInteger();

    public DynamicInstrumentationTransformer(IAgent agent)
    {
        this.agent = agent;
    }

    public IClassRedefinitionDelegate.IRedefinedClassRepository getClasses() { return this; }

    public IDynamicInstrumentationService getDynamicInstrumentationService() { return this; }

    public ICodeIntrospectionService getCodeIntrospectionService() { return this; }

    /** Busy while an instrumentation request is served. */
    public int getDynamicInstrumentationStatusCode(boolean wait)
    {
        return requestsInProgress.get() > 0 ? BUSY : 0;
    }

    public DynamicInstrumentationResult addInstrumentation(String className, String methodName, String resourceName, String tracerType,
                                                           String groupName, int status, int directiveType, String callingClass,
                                                           String callingMethod)
    {
        requestsInProgress.incrementAndGet();
        try
        {
            String request = "Instrument " + className + "." + methodName + " as " + resourceName + " (tracer " + tracerType
                + ", group " + groupName + ", directive " + directiveType
                + (callingClass == null ? "" : ", called from " + callingClass + "." + callingMethod) + ")";
            agent.IAgent_getModuleFeedback().info(request);
            return new InstrumentationInfoResult();
        }
        finally
        {
            requestsInProgress.decrementAndGet();
        }
    }

    /** Adds one pair for each public method of the class named by the pattern. */
    public void getMethods(String classPattern, List<Object> result)
    {
        try
        {
            for (Method method : load(classPattern).getMethods())
            {
                result.add(new DynamicInstrumentationResult.ClassMethodPair(classPattern, signature(method)));
            }
        }
        catch (ClassNotFoundException e)
        {
            agent.IAgent_getModuleFeedback().debug("No class " + classPattern);
        }
    }

    public ClassMethodName getClassMethodName(IClassRedefinitionDelegate.IRedefinedClassRepository repository, String classPattern,
                                              String methodPattern)
    {
        Class<?> type = null;
        Method method = null;
        Exception error = null;
        try
        {
            if (classPattern != null)
            {
                type = load(classPattern);
                if (methodPattern != null)
                {
                    method = find(type, methodPattern);
                }
            }
        }
        catch (Exception e)
        {
            error = e;
        }
        return new Names(type, method, error);
    }

    public String findClassWithMethod(String classPattern, String methodPattern)
    {
        try
        {
            Class<?> type = load(classPattern);
            return methodPattern == null || find(type, methodPattern) != null ? type.getName() : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static Class<?> load(String className) throws ClassNotFoundException
    {
        return Class.forName(className, false, Thread.currentThread().getContextClassLoader());
    }

    private static String signature(Method method)
    {
        StringBuilder signature = new StringBuilder(method.getName()).append('(');
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++)
        {
            signature.append(i == 0 ? "" : ",").append(types[i].getName());
        }
        return signature.append(')').toString();
    }

    /** The public method whose signature, or name, is the pattern. */
    private static Method find(Class<?> type, String methodPattern) throws NoSuchMethodException
    {
        for (Method method : type.getMethods())
        {
            if (signature(method).equals(methodPattern) || method.getName().equals(methodPattern))
            {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + methodPattern);
    }

    private static class Names implements ClassMethodName
    {
        private final Class<?> type;
        private final Method method;
        private final Exception error;

        Names(Class<?> type, Method method, Exception error)
        {
            this.type = type;
            this.method = method;
            this.error = error;
        }

        public boolean isError() { return error != null; }

        public Throwable getException() { return error; }

        public String getVerbose() { return error == null ? null : error.toString(); }

        public String getClassName() { return type == null ? null : type.getName(); }

        public String getMethodName() { return method == null ? null : method.getName(); }

        public boolean isInterface() { return type != null && type.isInterface(); }

        public boolean isAbstractMethod() { return method != null && Modifier.isAbstract(method.getModifiers()); }
    }
}
