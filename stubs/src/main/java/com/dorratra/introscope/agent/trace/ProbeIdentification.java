// Stand-in for the agent's probe identification: the probed class and method.
package com.dorratra.introscope.agent.trace;

public class ProbeIdentification
{
    private final String className;
    private final String methodName;

    public ProbeIdentification(String className, String methodName)
    {
        this.className = className;
        this.methodName = methodName;
    }

    public String getRuntimeFullClassName()
    {
        return className;
    }

    public String getRuntimeSimpleClassName()
    {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    public String getProbeMethodName()
    {
        return methodName;
    }
}
