/*
 * Keeps one process-wide limit on how many distinct Spring Mongo metric paths may be created,
 * exposed as a hot configuration property. init stores the agent, and on its first call it
 * registers an integer property with the agent's configuration manager. That property's set
 * override forwards each new value to setClampValue, which stores and logs it. getClampValue
 * returns zero until set has been called at least once.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

public class MongoClampConfiguration  {
	private static IAgent fAgent;
	private static boolean initialized = false;
	private static int clampValue;

	public static final String kSpringMongoClampHotPropertyKey = "introscope.agent.spring.mongo.clamp";
	public static final int kSpringMongoClampHotPropertyDefaultValue = 20;

	public static int getClampValue(){
		return clampValue;
	}

	public static void setClampValue(int newClampValue) {
		clampValue = newClampValue;
		fAgent.IAgent_getModuleFeedback().info("Spring Mongo metric clamp value set at: " + clampValue );
	}

	public static synchronized void init(IAgent agent) {
		// The agent is replaced on every call, even after initialization, so setClampValue logs
		// through the latest agent while the property stays bound to the first one.
		fAgent = agent;

		// The initialized flag and the synchronized method together make sure the property is
		// registered with the configuration manager once, however many tracers call init.
		if (!initialized) {
			initialize();
			initialized = true;
		}
	}

	private static void initialize() {
		ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
		IntegerConfigurationProperty springMongoClampProperty = new IntegerConfigurationProperty(kSpringMongoClampHotPropertyKey,
				kSpringMongoClampHotPropertyDefaultValue, "Metric clamp for number of Spring Mongo metrics", "", true, true,
				fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getModule(), fAgent.IAgent_getStringLocalizer()) {
			@Override
			public void set(Object newValue) {
				// The cast unboxes the value, so a non-Integer value throws ClassCastException and
				// a null value throws NullPointerException.
				setClampValue((Integer)newValue);
			}
		};
		configManager.add(springMongoClampProperty, true);

	}
}
