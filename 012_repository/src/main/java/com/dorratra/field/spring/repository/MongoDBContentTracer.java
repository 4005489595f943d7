/*
 * Backend tracer for Spring Mongo calls that makes sure the clamp property is registered when it
 * is built, and attaches itself as the parameter callback at each trace start. When the formatter
 * swaps a path for the default one, it stores the full path under "Actual Path" in the invocation
 * data. addParameters then copies that path into the reported parameters.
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
	
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		super.ITracer_finishTrace(tracerIndex, data);
	}
	
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		super.ITracer_startTrace(tracerIndex, data);
		data.setParameterCallback(this);
	}

	public MongoDBContentTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);

		fAgent = agent;
		MongoClampConfiguration.init(fAgent);
	}

	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
	{
		String actualPath = (String) data.get("Actual Path");
		
		if (null != actualPath)
		{
			parameters.put("Actual Path", actualPath);
		}
	}
}
