// Stand-in for the agent's dynamic instrumentation transformer.
package com.dorratra.introscope.agent.transformer.dynamic;

public interface IDynamicInstrumentationTransformer
{
    IClassRedefinitionDelegate.IRedefinedClassRepository getClasses();

    IDynamicInstrumentationService getDynamicInstrumentationService();

    ICodeIntrospectionService getCodeIntrospectionService();

    int getDynamicInstrumentationStatusCode(boolean wait);
}
