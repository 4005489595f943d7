// Stand-in for the agent's dynamic instrumentation service.
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;

public interface IDynamicInstrumentationService
{
    DynamicInstrumentationResult addInstrumentation(String className, String methodName, String resourceName, String tracerType,
                                                    String groupName, int status, int directiveType, String callingClass,
                                                    String callingMethod);
}
