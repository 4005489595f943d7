/*
 * Caps how many distinct RabbitMQ queue names get their own metrics. Both name formatters pass
 * each queue name through buildMetricClampValidation, which returns the name itself or "default"
 * once the cap is used up. Static state is shared by all callers: queueNames holds the admitted
 * names and an agent-supplied guaranteed counter holds their count, and the code keeps the two in
 * step. init must run first, because it supplies the agent and the counter and registers a hot
 * property whose setter changes the cap at runtime; a negative cap turns the limit off.
 */
package com.dorratra.field.spring.amqp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

import java.util.concurrent.ConcurrentHashMap;

public class AMQPClampConfiguration {
	
	private static IAgent fAgent;
	/**
	 * Guards the one-time counter lookup and property registration; later init calls only replace
	 * the agent.
	 */
	private static boolean initialized = false;
	private static int clampValue;
	/**
	 * Only the keys are checked here; each stored value is an empty string.
	 */
	public static ConcurrentHashMap<String, String> queueNames = new ConcurrentHashMap<String, String>();
	public static final String kSpringRabbitClampHotPropertyKey = "introscope.agent.spring.rabbitmq.queues.clamp";
	public static final int kSpringRabbitClampHotPropertyDefaultValue = 30;
	public static final String kDefaultQueueName = "default";
	private static IGuaranteedCounter fQueueCounter;
	
	public static void setClampValue(int newClampValue) {
		Module module = new Module("SpringRabbitMQ");
		clampValue = newClampValue;
		if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(module)) {
			fAgent.IAgent_getModuleFeedback().debug(module, "Spring Rabbit amqp metric clamp value set at: " + clampValue);
		}
	}
	
	public static void init(IAgent agent) {
		fAgent = agent;
		
		if (false == initialized) {
			fQueueCounter = agent.IAgent_getGuaranteedCounter();
			initialize();
			initialized = true;
		}
	}
	
	private static void initialize() {
		ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
		IntegerConfigurationProperty springRabbitClampProperty = new IntegerConfigurationProperty(kSpringRabbitClampHotPropertyKey, kSpringRabbitClampHotPropertyDefaultValue,
				"Metric clamp for number of Spring Rabbit metrics", "", true, true,
				fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getModule(), fAgent.IAgent_getStringLocalizer()) {

					// Overrides the property's setter so every value it receives becomes the clamp
					// through setClampValue.
					public void set(Object newValue) {
						setClampValue(((Integer)newValue).intValue());
					}
		};
		configManager.add(springRabbitClampProperty, true);
	}
	
	public static String buildMetricClampValidation(String queueName, InvocationData data, IModuleFeedbackChannel feedback) {
		String key = "";
		
		// An admitted name passes straight through, so repeated messages on a known queue neither
		// take nor release a slot.
		if (queueNames.containsKey(queueName)) {
			return queueName;
		}
		
		if (!checkClamp(feedback)) {
			return kDefaultQueueName;
		}
		
		// A non-null result means another thread registered this name after the containsKey check.
		// The slot just taken (none when the clamp is off) is given back so the counter still
		// matches the map size.
		key = queueNames.putIfAbsent(queueName, "");
		
		if (null != key && clampValue >= 0) {
			fQueueCounter.prev();
		}
		
		return queueName;
	}

	private static boolean checkClamp(IModuleFeedbackChannel feedback) {
		// Each new name takes a slot with next(). With a cap of 30, a call whose next() returns 30
		// logs the warning and is still admitted. One that returns 31 gives the slot back with
		// prev() and is refused, so the count stays at 30 and the warning is not repeated until a
		// slot is released.
		if (clampValue >= 0) {
			int operationCount = fQueueCounter.next();
			if (operationCount >= clampValue)
			{
				if (operationCount == clampValue)
				{
					feedback.warn("Spring Rabbit Queue metric clamp of " + clampValue + " reached, metrics for new queues will not be created." 
							+ " All new queues will be reported under " + kDefaultQueueName + " node." + " If you wish to increase the clamp value, change the property -" + kSpringRabbitClampHotPropertyKey);
					
					return true;
				}
				else
				{
					fQueueCounter.prev();
					return false;
				}
			}
		}
		return true;
	}
}
