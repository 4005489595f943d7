/*
 * Builds an inbound metric name by filling placeholders in a template. {appname} becomes the agent
 * property introscope.agent.spring.rabbitmq.application.name, or Spring RabbitMQ when that
 * property is unset. {queue} becomes the consumer queue read from the message properties of the
 * first invocation argument.
 */
package com.dorratra.field.spring.amqp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;

public class AMQPMessageInboundNameFormatter implements INameFormatter {

	private IAgent agent;
	// Core application name property to read in
	private static final String APPLICATION_PROFILE_PROPERTY = "introscope.agent.spring.rabbitmq.application.name";

	
	public AMQPMessageInboundNameFormatter(IAgent agent)
	{
		this.agent = agent;
	}
	@Override
	public String INameFormatter_format(String metricName, InvocationData data) {

		Module module = new Module("SpringRabbitMQ");
		
		String appName = agent.IAgent_getIndexedProperties().getProperty(APPLICATION_PROFILE_PROPERTY);
		
		// The debug line logs the raw property value before the default below is applied, so it
		// shows null when the property is unset.
		if (agent.IAgent_getModuleFeedback().isDebugEnabled()) {
			agent.IAgent_getModuleFeedback().debug(module, "Application Name derived from profile "
					+ "in AMQPMessageInboundNameFormatter " + appName);
		}
		
		if (appName == null) {
			appName = "Spring RabbitMQ";
		}
		
		if (metricName.contains("{appname}"))
		{
			metricName = metricName.replace("{appname}", appName);
		}
		
		// Use {queue} to insert the inbound queue name into the metric name
		if (metricName.contains("{queue}")) {
			// undefined stays the queue name when the message is null or reading it throws; for
			// example, the template Q|{queue} then yields Q|undefined.
			String destinationName = "undefined";
			Object message = data.getInvocationParameterAsObject(0);
			if (message != null) {
				try {					
					Object properties = ReflectionUtils.invokeMethodOnObject(message, 
							"getMessageProperties", true, agent.IAgent_getModuleFeedback());
					String consumerQueue = (String) ReflectionUtils.invokeMethodOnObject(properties, "getConsumerQueue", 
							true, agent.IAgent_getModuleFeedback());
					destinationName = ReflectionUtils.formatToBeResourceSafe(consumerQueue);
				}
				catch (Exception e) {
					agent.IAgent_getModuleFeedback().error(module, "Error formatting queue name: " + e.getMessage());
					agent.IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
				}
			}
			// Colons left after formatting become underscores, so a queue named a:b ends up as a_b
			// in the metric.
			if (destinationName.contains(":")) {
				destinationName = destinationName.replace(":", "_");
			}
			// set the destination name
			
			metricName = metricName.replace("{queue}", destinationName);
		}
		return metricName;
	}

}
