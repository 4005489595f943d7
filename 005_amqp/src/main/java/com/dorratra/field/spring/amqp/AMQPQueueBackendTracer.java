package com.dorratra.field.spring.amqp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class AMQPQueueBackendTracer extends BackendTracer implements IInvocationDataParameterCallback {
	public AMQPQueueBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	/**
	 * This method reports the queue name as a custom parameter in the backend identifier
	 * If no queue name is found then no parameter is added
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
		// Reads the queue name that the message name formatters stored under "{queue}".
		String queueName = (String)data.get("{queue}");
        if (queueName != null) {
        	parameters.put("Queue Name", queueName);
        }
	}
	
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		super.ITracer_startTrace(tracerIndex, data);
		// Registered on each trace so that addParameters runs for this invocation's backend
		// identifier.
		data.setParameterCallback(this);
	}
}
