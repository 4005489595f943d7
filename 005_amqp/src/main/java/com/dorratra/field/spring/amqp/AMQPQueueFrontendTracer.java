package com.dorratra.field.spring.amqp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class AMQPQueueFrontendTracer extends FrontendTracer implements IInvocationDataParameterCallback {

	private static final String APPLICATION_NAME = "Application Name";
	private static final String APPLICATION_PROFILE_PROPERTY = "introscope.agent.spring.rabbitmq.application.name";
	Module module = new Module("SpringRabbitMQ");
	
	public AMQPQueueFrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	/**
	 * This method reports the queue name as a custom parameter in the frontend identifier
	 * If no queue name is found then no parameter is added.
	 * The application name is taken from the agent profile when none, or the
	 * generic "application" name, is present.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
		String existingAppName = null;
		if (parameters != null)
		{
			existingAppName = (String)parameters.get(APPLICATION_NAME);
		}
		
		// The generic "application" name is treated the same as a missing name and is overridden
		// from the profile property.
		if (existingAppName ==  null || "application".equals(existingAppName))
		{
			String appName = getAgent().IAgent_getIndexedProperties().getProperty(APPLICATION_PROFILE_PROPERTY);
			if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) {
				getAgent().IAgent_getModuleFeedback().debug(module, "Application Name derived from profile in AMQPQueueFrontendTracer " + appName);
			}
			// If the profile property is unset, any existing application name is left alone.
			if (null != appName) {
        		parameters.put(APPLICATION_NAME, appName);
			}
		}

		String queueName = (String)data.get("{queue}");
        if (queueName != null) {
        	parameters.put("Queue Name", queueName);
        }
	}
	
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		super.ITracer_startTrace(tracerIndex, data);
		// Registered on each trace so that addParameters runs for this invocation's frontend
		// identifier.
		data.setParameterCallback(this);
	}
}
