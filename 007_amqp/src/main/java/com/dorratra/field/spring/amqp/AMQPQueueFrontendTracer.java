/*
 * Traces AMQP message handling as a frontend. At start it registers itself as the invocation's
 * parameter callback. When the agent then asks for parameters, the callback adds three values. It
 * takes the RabbitMQ host from the text of the second invocation argument, keeping it only when
 * that text holds a dotted IPv4 address. It fills in the application name from an agent property
 * when the map has none or holds "application". It copies the "{queue}" value as the queue name.
 */
package com.dorratra.field.spring.amqp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Frontend tracer for AMQP messages from a RabbitMQ server. Records the RabbitMQ host,
 * the application name and the queue name as trace parameters.
 */

public class AMQPQueueFrontendTracer extends FrontendTracer
	implements IInvocationDataParameterCallback
{
	/**
	 * This key is both read to find an existing name and written when the profile supplies one.
	 */
	private static final String APPLICATION_NAME = "Application Name";

	private static final String APPLICATION_PROFILE_PROPERTY = "introscope.agent.spring.rabbitmq.application.name";

	/**
	 * This is stored with an "ATTR_" prefix.
	 */
	private static final String RABBITMQ_HOST = "RabbitMq Hostname";

	private static final String RABBITMQ_NODE_PORT = "RabbitMq Port";
	
	/**
	 * This is the module label used for every log and debug message from this tracer.
	 */
	Module module = new Module("SpringRabbitMQ");

	protected IModuleFeedbackChannel log;

	public AMQPQueueFrontendTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		log = agent.IAgent_getModuleFeedback();
	}
	

	

	/**
	 * Callback adding the RabbitMQ host, the application name and the
	 * queue name to the parameters of the trace entry.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
		

	    String existingAppName = null;
	    
	    if(parameters != null) {
	    	// The existing name is only looked up when a map is given.
	    	existingAppName = (String) parameters.get(APPLICATION_NAME);
	    }

		// Obtain the Hostname; a channel text without one is logged and the other parameters are
		// still added.
		
	    String ipAddress = null;
	    try {
	        String channelText = data.getInvocationParameterAsObject(1).toString();
	        String amqChannel = channelText.substring(channelText.indexOf("(") + 1, channelText.indexOf(")"));
	        amqChannel = amqChannel.split("//")[1];

	        ipAddress = amqChannel.substring(amqChannel.indexOf("@") + 1, amqChannel.indexOf(":"));
	    } catch (RuntimeException e) {
	        // A null argument, missing brackets, "//" or ":" all end here and leave ipAddress
	        // null.
	        log.error(module, "Error reading the RabbitMQ host from the channel: " + e);
	    }

	    
        // Host names and malformed values are rejected, so only dotted IPv4 text reaches the map.
        if (isValidIP(ipAddress))
        {
            try {
                InetAddress.getByName(ipAddress);
                parameters.put("ATTR_" + RABBITMQ_HOST, ipAddress);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

        }
        
		// Fall back to the application name from the agent profile
		
        if (existingAppName == null || "application".equals(existingAppName))
	    {
        	// The agent property only replaces a missing name or the literal "application".
        	String appName = getAgent().IAgent_getIndexedProperties().getProperty(APPLICATION_PROFILE_PROPERTY);
        	
        	// The check keeps the message from being built when debug is off.
        	if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(module))
        	{
        		getAgent().IAgent_getModuleFeedback().debug(module, "Application Name derived from profile in AMQPQueueFrontendTracer " +  appName );
        	}

	        // If the property is unset, any existing name, including "application", is left as it
	        // was.
	        if ( appName != null ) {
	            parameters.put(APPLICATION_NAME, appName);
	            }
	    
	    }
	    
		// Queue name
		
	    String queueName = (String) data.get("{queue}");
	    
	    // The queue name is added only when the invocation data holds a "{queue}" value.
	    if ( queueName != null )
	    	parameters.put("Queue Name", queueName);
	    	
		

	}
	/**
	 * Starts the frontend trace and registers this tracer as parameter callback.
	 */
	@Override
	public void ITracer_startTrace(int parentStack, InvocationData data) {
		
		super.ITracer_startTrace(parentStack, data);
		
		// An earlier callback on the same invocation is kept, and this one is not set over it.
		if(!data.isParameterCallbackInitialized()) {
		      data.setParameterCallback(this);
		    }
	}
	
	
	/**
	 * Finishes the frontend trace.
	 */
	@Override
	public void ITracer_finishTrace(int parentStack, InvocationData data) {
		
		super.ITracer_finishTrace(parentStack, data);		    
	}

	
	private static boolean isValidIP(String ipString)
	{
		if (ipString == null || ipString.isEmpty())
		{
			return false;
		}
		
		// The value is trimmed before matching, so surrounding spaces do not fail the check.
		ipString = ipString.trim();
		
		if ( ipString.length() < 6 & ipString.length() > 15) 
		{
			return false;
		}
		
		try {
			
			final String ValidIPRegex = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
			Pattern pattern = Pattern.compile(ValidIPRegex);
			
			Matcher matcher = pattern.matcher(ipString);
			
			return matcher.matches();
			
			
		}
		catch (PatternSyntaxException ex) {
			ex.printStackTrace();
			
		}
		
		
		// This return is reached only when the pattern fails to compile.
		return false;
		
	}
}
