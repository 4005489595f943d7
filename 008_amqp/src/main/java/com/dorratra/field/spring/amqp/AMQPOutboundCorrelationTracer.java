/*
 * Runs at the start of each traced send. It reads the fourth argument as a message, reflectively
 * gets its header map, and writes an outgoing correlation id under "CorID". It then adds the
 * broker host and port from the invoked object's connection factory. The receiving-side frontend
 * tracer reads those host and port headers back into trace parameters. Every failure is logged and
 * swallowed, and the other tracer callbacks do nothing, so the send itself is never interrupted.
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
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class AMQPOutboundCorrelationTracer extends ASingleInstanceTracerFactoryHC {
	/**
	 * Agent feedback channel, set in the constructor; used for the reflection errors in the inner
	 * host and port lookup.
	 */
	protected IModuleFeedbackChannel log;

	public AMQPOutboundCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object tracedObject) {
		super(agent, parameters, probe, tracedObject);
		log = agent.IAgent_getModuleFeedback();
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
		// empty
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
		Module tracer_module = new Module("SpringRabbitMQ");
		// Index 3 is the zero-based position of the message argument in the traced call.
		Object message = invocationData.getInvocationParameterAsObject(3);

		try {
			Object messageProperties = ReflectionUtils.invokeMethodOnObject(message, "getMessageProperties", true, this.getModuleFeedback());
			@SuppressWarnings("unchecked")
			Map<String, Object> messageHeaders = (Map<String, Object>) ReflectionUtils.invokeMethodOnObject(messageProperties, "getHeaders", true, this.getModuleFeedback());
			// The id is stripped to a header-safe form so it can travel as a plain message header
			// value.
			String correlationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
			messageHeaders.put("CorID", correlationId);
			
			Object invocationObject = invocationData.getInvocationObject();

			// Nested so that a failed host or port lookup still leaves the CorID header already
			// written.
			try {
				Object connFactoryObj = ReflectionUtils.invokeMethodOnObject(invocationObject, "getConnectionFactory", true, this.log);
				String host = (String) ReflectionUtils.invokeMethodOnObject(connFactoryObj, "getHost", true, this.log);
				// Cast to Integer, then unboxed; a null port throws here and falls to the outer
				// catch, not these handlers.
				int port = (Integer) ReflectionUtils.invokeMethodOnObject(connFactoryObj, "getPort", true, this.log);
				
				// These header names must match the keys AMQPQueueFrontendTracer reads when the
				// message is consumed.
				messageHeaders.put("RABBITMQ_HOST", host);
				messageHeaders.put("RABBITMQ_NODE_PORT", port);
			} catch (IllegalAccessException e1) {
				log.error(e1);
			} catch (IllegalArgumentException e1) {
				log.error(e1);
			} catch (InvocationTargetException e1) {
				log.error(e1);
			} catch (ReflectionLookupException e1) {
				log.error(e1);
			}
		} catch (Exception e) {
			// whatever we do, we don't want to prevent the messaging
			this.getModuleFeedback().error(tracer_module, "Error injecting correlation information in message: " + e.getMessage());
			this.getModuleFeedback().debug(tracer_module, e.getMessage(), e);
		}
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
		// empty
	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
		// empty
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {
		// empty
	}

	/**
	 * No reentrancy level, so nested calls to the probed method are not filtered out.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
