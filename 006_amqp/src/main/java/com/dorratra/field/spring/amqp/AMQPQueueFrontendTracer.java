/*
 * Frontend tracer that adds the configured application name to a traced invocation's parameters.
 * Starting a trace first runs the FrontendTracer start, then registers this object as the
 * invocation's parameter callback. That callback's addParameters method puts the
 * introscope.agent.spring.rabbitmq.application.name property under the key Application Name.
 */
package com.dorratra.field.spring.amqp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class AMQPQueueFrontendTracer extends FrontendTracer implements IInvocationDataParameterCallback  {
	
	// Core application name property to read in
	private static final String APPLICATION_PROFILE_PROPERTY = "introscope.agent.spring.rabbitmq.application.name";
	private static final String APPLICATION_NAME = "Application Name";

	
	/**
	 * This is an instance field, so each tracer builds its own Module for its debug lines.
	 */
	Module module = new Module("AMQPQueueFrontendTracer");

	public AMQPQueueFrontendTracer(IAgent agent,
            AttributeListing parameters, 
            ProbeIdentification probe,
            Object sampleTracedObject) 
	{
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	@Override
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, @SuppressWarnings("rawtypes") Map parameters) {
		String appName = getAgent().IAgent_getIndexedProperties().getProperty(APPLICATION_PROFILE_PROPERTY);
		// The debug line logs the value before the null check, so an unset property shows as null.
		if (getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
			getAgent().IAgent_getModuleFeedback().debug(module, "Application Name derived from profile "
					+ "in AMQPQueueFrontendTracer " + appName);
		}
		
		// check of non-null application name, for example it was not set on agent start
		if (appName != null)
		{
			// adding it as a parameter to the transaction summary
			parameters.put(APPLICATION_NAME, appName);
		}

	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		// invoke our superclass first
		super.ITracer_startTrace(tracerIndex, data);
		// Registration comes after super.ITracer_startTrace, so the frontend start runs unchanged
		// and only then is this object attached to data.
		data.setParameterCallback(this);
	}

}
