/*
 * Writes the current transaction's outgoing correlation id into the headers of a message being
 * sent, so the receiving side can link its trace to this one. ITracer_startTrace takes invocation
 * argument 3 as the message and reaches its header map by reflection through getMessageProperties
 * and getHeaders. It stores the id under CorID, the key the inbound tracer reads. All other
 * callbacks do nothing.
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

public class AMQPOutboundCorrelationTracer extends ASingleInstanceTracerFactoryHC
{

    public AMQPOutboundCorrelationTracer(IAgent agent, 
											AttributeListing parameters, 
											ProbeIdentification probe, 
    										Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @SuppressWarnings("unchecked")
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        Module module = new Module("SpringRabbitMQ");
        // Argument 3 is the message, the same index the outbound name formatter reads its message
        // from.
        Object message = data.getInvocationParameterAsObject(3);
        try
        {
        	// Get properties of the message
            Object properties = ReflectionUtils.invokeMethodOnObject(message, "getMessageProperties", true, getModuleFeedback());
            // Get the headers (a map) from properties
            Map<String, Object> headerAttributeMap = (Map<String, Object>) ReflectionUtils.invokeMethodOnObject(properties, "getHeaders", true, getModuleFeedback());
            // Get the outgoing correlation id we want to inject
            String value = (new CorrelationId()).getOutgoingCorrelationIdStrippedForHeader();
            // Write correlation id into the message headers
            headerAttributeMap.put("CorID", value);
        }
        catch (Exception ex)
        {
            // Failures are logged and not rethrown, so no exception leaves this tracer.
            getModuleFeedback().error(module, "Error injecting correlation information in message: " + ex.getMessage());
            getModuleFeedback().debug(module, ex.getMessage(), ex);
        }
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        // do nothing
    }

    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
        // nothing
    }

    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
        // nothing
    }

    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
    	// nothing
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
