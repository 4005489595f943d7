/*
 * Reads an incoming message's correlation header when a traced call starts, so this trace can be
 * linked to the one that sent the message. Only ITracer_startTrace does work. It takes the first
 * invocation argument as the message, reaches its header map through getMessageProperties and
 * getHeaders by reflection, and passes the CorID value to CorrelationId. The other tracer
 * callbacks are empty, and failures are logged instead of thrown.
 */
package com.dorratra.field.spring.amqp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class AMQPInboundCorrelationTracer extends ASingleInstanceTracerFactoryHC
{
	public AMQPInboundCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		Module module = new Module("SpringRabbitMQ");
		// Argument 0 of the traced call is used as the message, and its type is not checked.
		Object message = data.getInvocationParameterAsObject(0);
        try
        {
        	// Get message properties
            Object properties = ReflectionUtils.invokeMethodOnObject(message, "getMessageProperties", true, getModuleFeedback());
            // Get message headers (a map of key-value pairs) from the properties
			Map<String, Object> headerAttributeMap = (Map<String, Object>) ReflectionUtils.invokeMethodOnObject(properties, "getHeaders", true, getModuleFeedback());
			// Get the correlation ID (to connect traces) from the map
			if (headerAttributeMap.containsKey("CorID"))
			{
				// toString lets a header stored as a non-String object still be read as text.
				String value = headerAttributeMap.get("CorID").toString();
				new CorrelationId(value);
			}
        }
        catch (Exception e)
        {
            // The error line carries only the exception message. The full stack trace goes to
            // debug output on the next line.
            getModuleFeedback().error(module, "Error reading correlation information from message: " + e.getMessage());
            getModuleFeedback().debug(module, e.getMessage(), e);
        }
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// do nothing at the end of the trace
	}

	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
		// leave blank
	}

	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
		// leave blank
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
