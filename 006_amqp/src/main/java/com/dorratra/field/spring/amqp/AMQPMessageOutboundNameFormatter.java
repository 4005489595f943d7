/*
 * Fills the {queue} placeholder in an outbound metric name with a destination taken from the
 * traced send call. It first checks for a value cached on the InvocationData under the {queue}
 * key. Only on a miss does it work through its fallbacks: the consumer queue in the message
 * properties of argument 3, then argument 2, then the routingKey and queue fields of the
 * invocation target, then the toString of argument 0. The result is cached, so later format calls
 * for the same invocation skip the reflection.
 */
package com.dorratra.field.spring.amqp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;

public class AMQPMessageOutboundNameFormatter implements INameFormatter {

	private static final String QUEUE = "{queue}";
	private static final String UNDEFINED = "undefined";
	private IAgent agent;
	
	public AMQPMessageOutboundNameFormatter(IAgent agent)
	{
		this.agent = agent;
	}
	@Override
	public String INameFormatter_format(String metricName, InvocationData data) {

		Module module = new Module("SpringRabbitMQ");
		
		// Templates without {queue} come back unchanged.
		if (metricName.indexOf(QUEUE, 0) >= 0) {
			String destinationName = (String) data.get(QUEUE);
			if (destinationName == null) {
				destinationName = UNDEFINED;
				try {
					// First try the consumer queue from the message properties
					Object channel = data.getInvocationParameterAsObject(0);
					Object message = data.getInvocationParameterAsObject(3);
					Object properties = ReflectionUtils.invokeMethodOnObject(message, "getMessageProperties", true,
							agent.IAgent_getModuleFeedback());
					String consumerQueue = (String) ReflectionUtils.invokeMethodOnObject(properties, "getConsumerQueue", true,
							agent.IAgent_getModuleFeedback());
					// Otherwise, use the routing key argument of the invocation
					if (consumerQueue == null) {
						String queue = (String) data.getInvocationParameterAsObject(2);
						consumerQueue = queue;
					}
					// Last ditch, look at the template and the channel
					if (consumerQueue == null) {
						Object template = data.getInvocationObject();
						String queue = (String) ReflectionUtils.getFieldValueFromClass(template, template.getClass(),
								"routingKey", false);
						if ((queue != null) && !queue.trim().equals("")) {
							consumerQueue = queue;
						}
						// Both fields are read, and a non-blank queue field overrides a non-blank
						// routingKey. Blank or whitespace-only values are ignored.
						queue = (String) ReflectionUtils.getFieldValueFromClass(template, template.getClass(), "queue",
								false);
						if ((queue != null) && !queue.trim().equals("")) {
							consumerQueue = queue;
						}
						if (consumerQueue == null) {
							// Argument 0 is the last resort. If it is null, toString throws and
							// the catch leaves the name undefined.
							consumerQueue = channel.toString();
						}
					}
					if (consumerQueue != null) {
						destinationName = ReflectionUtils.formatToBeResourceSafe(consumerQueue);
						// cache the queue name in InvocationData
						data.put(QUEUE, destinationName);
					}
				} catch (Exception ex) {
					agent.IAgent_getModuleFeedback().error(module,
							"Error analyzing JMS Destination: " + ex.getMessage());
					agent.IAgent_getModuleFeedback().debug(module, ex.getMessage(), ex);
				}
			}
			// The cache holds the formatted name before colon replacement, so colons are replaced
			// again on every call, including calls that hit the cache.
			if (destinationName.contains(":")) {
				destinationName = destinationName.replace(":", "_");
			}
			// set destination name
			metricName = metricName.replace(QUEUE, destinationName);
		}
		return metricName;
	}

}
