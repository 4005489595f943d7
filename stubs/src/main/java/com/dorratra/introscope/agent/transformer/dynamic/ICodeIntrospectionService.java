// Stand-in for the agent's code introspection service.
package com.dorratra.introscope.agent.transformer.dynamic;

import java.util.List;

public interface ICodeIntrospectionService
{
    void getMethods(String classPattern, List<Object> result);

    ClassMethodName getClassMethodName(IClassRedefinitionDelegate.IRedefinedClassRepository repository, String classPattern,
                                       String methodPattern);

    String findClassWithMethod(String classPattern, String methodPattern);

    /** A class and method resolved from patterns, or the error of resolving them. */
    interface ClassMethodName
    {
        boolean isError();

        Throwable getException();

        String getVerbose();

        String getClassName();

        String getMethodName();

        boolean isInterface();

        boolean isAbstractMethod();
    }
}
