// Stand-in for the agent's parameter callback: adds parameters to a traced component.
package com.dorratra.introscope.agent.trace;

import java.util.Map;

public interface IInvocationDataParameterCallback
{
    void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters);
}
