/*
 * Fills the "{queue}" placeholder of an outbound metric name. A queue name already stored on the
 * invocation data is used when present. Otherwise a chain of fallbacks searches the invocation
 * arguments and the invoking object, and the result is stored back on the data. The name then has
 * its colons replaced and passes through the AMQPClampConfiguration clamp before it is
 * substituted. Names without the placeholder are returned unchanged.
 */
package com.dorratra.field.spring.amqp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.Module;

public class AMQPMessageOutboundNameFormatter implements INameFormatter {

	private static final String QUEUE = "{queue}";
	private static final String UNDEFINED = "undefined";
	private IAgent agent;
	
	/**
	 * Constructor
	 * 
	 * @param agent
	 */
	public AMQPMessageOutboundNameFormatter(IAgent agent)
	{
		super();
		this.agent = agent;
	}
	
	public String INameFormatter_format(String name, InvocationData data) {
		Module module = new Module("SpringRabbitMQ");
    	String formattedName = name;
    	
        if (0 <= formattedName.indexOf(QUEUE, 0)) 
        {
        	// A queue name already stored on this invocation is reused, made safe and clamped
        	// like a new one.
        	String queueName = (String)data.get(QUEUE);
        	if (queueName == null) {
        		queueName = UNDEFINED;
        		
        		try 
        		{
        			// Arguments are read by position: 0 is the channel, 2 the routing key and 3
        			// the message. Any cast or reflection failure is caught below.
        			Object channel = data.getInvocationParameterAsObject(0);
        			Object message = data.getInvocationParameterAsObject(3);
	        		Object messageProperties = ReflectionUtils.invokeMethodOnObject(message, "getMessageProperties",true, agent.IAgent_getModuleFeedback());
	        		String consumerQueue = (String)ReflectionUtils.invokeMethodOnObject(messageProperties, "getConsumerQueue", true, agent.IAgent_getModuleFeedback());
	        		
	        		// Fallback order: the message's consumer queue, then argument 2, then the
	        		// invoking object's routingKey field, then its queue field, then the channel's
	        		// toString(). A non-blank queue field wins over routingKey: with no consumer
	        		// queue, a null argument 2, routingKey "r" and queue "q", the name becomes
	        		// "q".
	        		if (consumerQueue == null) {
	        			String routingKey = (String)data.getInvocationParameterAsObject(2);
	        			consumerQueue = routingKey;
	        		}
	        		
	        		if(null == consumerQueue)
	        		{
	        			Object template = data.getInvocationObject();
	        	        String routingKey = (String) ReflectionUtils.getFieldValueFromClass(template, template.getClass(), "routingKey", false);
	        	        if(null != routingKey && !routingKey.trim().equals("")) {
	        	        	consumerQueue = routingKey;
	        	        }
	        	        String templateQueue = (String) ReflectionUtils.getFieldValueFromClass(template, template.getClass(), "queue", false);
	        	        if(null != templateQueue && !templateQueue.trim().equals("")) {
	        	        	consumerQueue = templateQueue;
	        	        }
	        	        if (null == consumerQueue) {
	        	        	consumerQueue = channel.toString();
	        	        }
	        		}
	        		
	        		if (consumerQueue != null) {
	        			queueName = ReflectionUtils.formatToBeResourceSafe(consumerQueue);
		        		// Stored before colons are replaced, unlike in the inbound formatter, so a
		        		// later call that finds this value replaces them itself before clamping.
		        		data.put(QUEUE, queueName);
	        		}
	        		
	                if (queueName.contains(":")) {
	                    queueName = StringUtils.replace(queueName, ":", "_");
	                }
	                queueName = AMQPClampConfiguration.buildMetricClampValidation(queueName, data, agent.IAgent_getModuleFeedback());
				} 
		        catch (Exception e) 
		        {
					// The error is logged, and queueName keeps what it held at the failure, either
					// "undefined" or the resource-safe name.
					agent.IAgent_getModuleFeedback().error(module, "Error analyzing JMS Destination: " + e.getMessage());
					agent.IAgent_getModuleFeedback().debug(module,e.getMessage(),e);
				}
        	} else {
        		// A stored name skips the fallback search but is still clamped, so it keeps its
        		// own metric only if it was already admitted or a slot is free.
        		queueName = AMQPClampConfiguration.buildMetricClampValidation(StringUtils.replace(queueName, ":", "_"), data, agent.IAgent_getModuleFeedback());
        	}
        	formattedName = StringUtils.replace(formattedName, QUEUE, queueName);        	
        }

        return formattedName;
	}
}
