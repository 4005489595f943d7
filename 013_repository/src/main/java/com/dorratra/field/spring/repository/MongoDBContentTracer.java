/*
 * Backend tracer that attaches itself as the parameter callback of each traced invocation. When
 * MongoOperationsFormatter has collapsed a clamped metric into the default name, the original path
 * it stored as Actual Path is reported with the trace. Constructing the tracer also registers the
 * clamp property.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class MongoDBContentTracer extends BackendTracer implements IInvocationDataParameterCallback
{
    final IAgent fAgent;

    public void ITracer_finishTrace(int mode, InvocationData invocationData)
    {
        super.ITracer_finishTrace(mode, invocationData);
    }

    public void ITracer_startTrace(int mode, InvocationData invocationData)
    {
        super.ITracer_startTrace(mode, invocationData);
        invocationData.setParameterCallback(this);
    }

    public MongoDBContentTracer(IAgent agent, AttributeListing initData, ProbeIdentification probeIdentification, Object tracedObject)
    {
        super(agent, initData, probeIdentification, tracedObject);
        fAgent = agent;
         MongoClampConfiguration.init(fAgent);
    }

    public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map parameters)
    {
        String actualPath = (String) invocationData.get("Actual Path");
        // The value is absent when the path was not clamped or had two or fewer segments, and then
        // nothing is added.
        if(actualPath != null)
            parameters.put("Actual Path", actualPath);

    }

}
