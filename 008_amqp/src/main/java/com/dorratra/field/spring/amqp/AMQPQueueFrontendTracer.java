/*
 * Frontend tracer for consumed messages that fills trace parameters lazily. At start it registers
 * itself as the parameter callback, unless a callback is already set. When the agent asks for
 * parameters, it copies the RABBITMQ_HOST and RABBITMQ_NODE_PORT headers from the first argument's
 * message into "ATTR_"-prefixed entries. It fills in the application name from an agent property
 * when none was given or it is "application", and adds the queue name taken from the invocation
 * data.
 */
package com.dorratra.field.spring.amqp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class AMQPQueueFrontendTracer extends FrontendTracer implements IInvocationDataParameterCallback {
	Module module = new Module("SpringRabbitMQ");
	private static final String APPLICATION_NAME = "Application Name";
	private static final String RABBITMQ_HOST = "RabbitMq Hostname";
	private static final String RABBITMQ_NODE_PORT = "RabbitMq Port";
	/**
	 * Agent property consulted when no usable application name was supplied.
	 */
	private static final String APPLICATION_PROFILE_PROPERTY = "introscope.agent.spring.rabbitmq.application.name";

	protected IModuleFeedbackChannel log;
	
	public AMQPQueueFrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object tracedObject) {
		super(agent, parameters, probe, tracedObject);
		log = agent.IAgent_getModuleFeedback();
	}
	
	/**
	 * Called back through the parameter-callback registration in ITracer_startTrace, so this work
	 * runs only when parameters are actually requested.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, @SuppressWarnings("rawtypes") Map parameters) {
	
		String appName = null;
		if (parameters != null) {
			appName = (String) parameters.get(APPLICATION_NAME);
		}
		
		// Index 0 is the consumed message in the traced method's arguments.
		Object message = invocationData.getInvocationParameterAsObject(0);
		try {
			Object messageProperties = ReflectionUtils.invokeMethodOnObject(message, "getMessageProperties", true, this.getModuleFeedback());
			@SuppressWarnings("unchecked")
			Map<String, Object> messageHeaders = (Map<String, Object>) ReflectionUtils.invokeMethodOnObject(messageProperties, "getHeaders", true, this.getModuleFeedback());
			parameters.put("ATTR_" + RABBITMQ_HOST, (String)messageHeaders.get("RABBITMQ_HOST"));
			// String.valueOf turns a missing port header into the text "null", while a missing
			// host header stays a null value.
			parameters.put("ATTR_" + RABBITMQ_NODE_PORT, String.valueOf(messageHeaders.get("RABBITMQ_NODE_PORT")));
			
			
			
		} catch (IllegalAccessException e) {
			
			log.error(e);
		} catch (IllegalArgumentException e) {
			
			log.error(e);
		} catch (InvocationTargetException e) {
			
			log.error(e);
		} catch (ReflectionLookupException e) {
			
			log.error(e);
		}
		
		
					
		// "application" is treated like an absent name, so either triggers the property lookup.
		if (appName == null || "application".equals(appName)) {
			/* The fall back profile */
			final String appNameFromProerties = getAgent().IAgent_getIndexedProperties().getProperty(APPLICATION_PROFILE_PROPERTY);

			// The debug check avoids building the message string when debug logging is off.
			if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module)) {
				getAgent().IAgent_getModuleFeedback().debug(module, "Application Name derived from profile in AMQPQueueFrontendTracer " + appNameFromProerties);
			}

			// If the property is also unset, the parameters keep whatever name they had, possibly
			// none.
			if (appNameFromProerties != null) {
				parameters.put(APPLICATION_NAME, appNameFromProerties);
			}
		}
		
		// "{queue}" is looked up in the invocation data; a queue name is added only when present.
		String queueName = (String)invocationData.get("{queue}");
		if (queueName != null) {
			parameters.put("Queue Name", queueName);
		}
		
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {

		super.ITracer_startTrace(tracerIndex, invocationData);
		// Registering only when uninitialized keeps an existing callback from being replaced.
		if (!invocationData.isParameterCallbackInitialized()) {
			invocationData.setParameterCallback(this);
		}
	}	

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
		super.ITracer_finishTrace(tracerIndex, invocationData);
	}	
	
}
