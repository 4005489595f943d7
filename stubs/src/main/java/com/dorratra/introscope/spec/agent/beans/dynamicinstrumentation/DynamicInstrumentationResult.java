// Stand-in for the agent's result of a dynamic instrumentation request: code 0 is success.
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

public class DynamicInstrumentationResult
{
    int code;
    Throwable exception;
    String verboseCause;

    public DynamicInstrumentationResult(int code)
    {
        this.code = code;
    }

    public DynamicInstrumentationResult setException(Throwable exception)
    {
        this.exception = exception;
        return this;
    }

    public DynamicInstrumentationResult setVerboseCause(String verboseCause)
    {
        this.verboseCause = verboseCause;
        return this;
    }

    public boolean isError()
    {
        return code != 0;
    }

    /** A method of a class, as the code introspection service lists it. */
    public static class ClassMethodPair
    {
        private final String className;
        private final String methodSignature;

        public ClassMethodPair(String className, String methodSignature)
        {
            this.className = className;
            this.methodSignature = methodSignature;
        }

        public String getMethodSignature()
        {
            return methodSignature;
        }

        public String toString()
        {
            return className + "." + methodSignature;
        }
    }
}
