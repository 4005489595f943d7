// Stand-in for the agent's class redefinition delegate.
package com.dorratra.introscope.agent.transformer.dynamic;

public interface IClassRedefinitionDelegate
{
    /** The classes that dynamic instrumentation has redefined. */
    interface IRedefinedClassRepository
    {
    }
}
