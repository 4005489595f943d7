/*
 * Runs when the instrumented send starts. It takes the fourth invocation argument as the outbound
 * message, reaches its header map through reflection and stores a new outgoing correlation id
 * there under "CorID". The map is changed in place, so the id leaves with the message. The finish
 * and other trace callbacks do nothing, so all the work happens at the start of the call.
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
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * Injects the outgoing correlation id into the headers of outbound AMQP messages.
 */

public class AMQPOutboundCorrelationTracer extends ASingleInstanceTracerFactoryHC
{
    protected IModuleFeedbackChannel log;

    
    /** Provide required implementation of base class */
    public AMQPOutboundCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        log = agent.IAgent_getModuleFeedback();
    	
        
    }
  
    /** Does nothing. */
	public void ITracer_finishTrace(int parentStack, InvocationData data) {
		
	}

    /** Injects the correlation Id into the message headers. */
	public void ITracer_startTrace(int parentStack, InvocationData data) {
		
		Module module = new Module("SpringRabbitMQ");
		
		// Index 3 is the fourth argument of the traced call, which is expected to be the message
		// object.
		Object message = data.getInvocationParameterAsObject(3);
		try {

			// The reflective call looks the method up by name, so any message type with a
			// getMessageProperties method is accepted.
			Object messageProperties = ReflectionUtils.invokeMethodOnObject(message, "getMessageProperties", true, getModuleFeedback());
			
			@SuppressWarnings("unchecked")
			Map<String, Object> messageHeaders = (Map<String, Object>)ReflectionUtils.invokeMethodOnObject(messageProperties, "getHeaders", true, getModuleFeedback());
			
            // Creates the outgoing correlation id.
            String id = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
			
			// This writes into the message's own header map instead of a copy.
			messageHeaders.put("CorID",  id);
			
			
			
		}
		catch (Exception e) {
			// Any failure, including a null message or headers, is caught here, so the traced send
			// still goes ahead without the header.
			getModuleFeedback().error(module, "Error injecting correlation information in message: " +  e.getMessage());
            getModuleFeedback().debug(module, e.getMessage(), e);
 
		}
	}
	

	public void doOnEndTrace(int parentStack, IStackElement stackElement, ITransactionElement transactionElement) {
		
	}

	protected void doOnAbortedTransactionEndTrace(int parentStack,
			IStackElement stackElement) {
		
	}

	public void doOnStartTrace(int parentStack, IStackElement stackElement,
			ITransactionElement transactionElement) {
		
	}

	public boolean ITracerFactory_isShutoff() {
		// Returning false keeps the tracer from ever being switched off.
		return false;
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;

	}
}
