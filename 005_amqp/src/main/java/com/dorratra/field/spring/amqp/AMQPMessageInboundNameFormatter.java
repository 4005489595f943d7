/*
 * Fills the "{queue}" placeholder of an inbound metric name with the queue that the consumed
 * message came from. The name is read by reflection from the message properties of the first
 * invocation argument, made resource-safe, has its colons turned into underscores and is then
 * clamped through AMQPClampConfiguration. Names without the placeholder are returned unchanged.
 */
package com.dorratra.field.spring.amqp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.Module;

/**
 * Utility class to format the inbound invocation data to retrieve
 * the queue name that the message is being consumed from
 *
 */
public class AMQPMessageInboundNameFormatter implements INameFormatter{
	private IAgent agent;
	private static final String QUEUE = "{queue}"; 

	/**
	 * Constructor
	 * 
	 * @param agent
	 */
	public AMQPMessageInboundNameFormatter(IAgent agent)
	{
		super();
		this.agent = agent;
	}
	
	public String INameFormatter_format(String name, InvocationData data) {
		Module module = new Module("SpringRabbitMQ");
		if (name.contains(QUEUE)) {
			String queueName = "undefined";
			Object message = data.getInvocationParameterAsObject(0);
			// A null message leaves "undefined". An exception is logged, and the name stays at
			// whatever value it had reached.
			if(message != null)
			{
		        try 
		        {
	        		Object messageProperties = ReflectionUtils.invokeMethodOnObject(message, "getMessageProperties",true, agent.IAgent_getModuleFeedback());
	        		String consumerQueue = (String)ReflectionUtils.invokeMethodOnObject(messageProperties, "getConsumerQueue", true, agent.IAgent_getModuleFeedback());
	        		queueName = ReflectionUtils.formatToBeResourceSafe(consumerQueue);
	                if (queueName.contains(":")) {
	                    queueName = queueName.replace(":", "_");
	                }
					// Stored before clamping, so the tracers' "Queue Name" parameter carries the
					// real queue even when the metric itself falls back to "default".
					data.put(QUEUE, queueName);
					queueName = AMQPClampConfiguration.buildMetricClampValidation(queueName, data, agent.IAgent_getModuleFeedback());
				} 
		        catch (Exception e) 
		        {
					agent.IAgent_getModuleFeedback().error(module, "Error formatting queue name: " + e.getMessage());
					agent.IAgent_getModuleFeedback().debug(module,e.getMessage(),e);
				}
	        }
			name = StringUtils.replace(name, QUEUE, queueName);
		}		
		return name;
	}
}
