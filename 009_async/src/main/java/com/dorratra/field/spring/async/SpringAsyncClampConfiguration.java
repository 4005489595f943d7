/*
 * Holds the static switches and the thread clamp value read by the Spring async tracers. These are
 * fed by hot configuration properties that init registers once with the agent's
 * ConfigurationManager. Each property overrides set to write its matching static field and to log
 * the new value at debug level. The tracers only call the static getters, so before init runs they
 * see the field defaults: clamp 0, generic executor monitoring off and Spring async monitoring on.
 */
package com.dorratra.field.spring.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

/**
 * This provides a clamping mechanism for monitoring threads.
 */
public class SpringAsyncClampConfiguration {

	/**
	 * The agent whose configuration manager, feedback channel and localizer the properties use;
	 * each property's set callback also logs through this field.
	 */
	private static IAgent fAgent;
	private static boolean initialized = false;

	/**
	 * Remains 0 until the clamp property's set callback runs; the declared default of 1000 reaches
	 * this field only through that callback.
	 */
	private static int clampValue;
	public static final String springThreadingClampHotPropertyKey = "introscope.agent.spring.thread.clamp";
	public static final int springThreadingClampHotPropertyDefaultValue = 1000;

	public static int getThreadClampValue() {
		return clampValue;
	}

	private static final String genericExecutorMonitoringProperty = "introscope.agent.spring.generic.executor.monitoring";
	/**
	 * Volatile because the property callbacks write the switch while tracer threads read it
	 * through isGenericExecutorMonitoringEnabled.
	 */
	private static volatile boolean isGenericExecutorMonitoring = false;
	
	private static final String springAsyncMonitoringEnabledProperty = "introscope.agent.spring.async.monitoring.enabled";
	private static volatile boolean isSpringAsyncMonitoringEnabled = true;

	private static final Module module = new Module("SpringAsync");

	public static boolean isGenericExecutorMonitoringEnabled() {
		return isGenericExecutorMonitoring;
	}

	public static boolean isSpringAsyncMonitoringEnabled() {
		return isSpringAsyncMonitoringEnabled;
	}

	public static void init(IAgent agent) {
		// fAgent is replaced on every call, but the properties are registered only on the first
		// one, so later calls change only which agent the set callbacks log through.
		fAgent = agent;
		if (!initialized) {
			initialize();
			initialized = true;
		}
	}

	private static void initialize() {
		ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();

		IntegerConfigurationProperty springAsyncThreadClampProperty = new IntegerConfigurationProperty(springThreadingClampHotPropertyKey,
				springThreadingClampHotPropertyDefaultValue, "Thread clamp for number of parallel threads monitored by Spring", "",true,
				true, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getModule(), fAgent.IAgent_getStringLocalizer()) {

			public void set(Object newValue) {
				// The cast assumes the configuration layer hands over an Integer; any other type
				// would throw ClassCastException inside the callback.
				clampValue = (Integer) newValue;
				if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(SpringAsyncClampConfiguration.module)) {
					fAgent.IAgent_getModuleFeedback().debug(SpringAsyncClampConfiguration.module, "Spring Thread metric clamp value set at: " + clampValue);
				}
			}

		};

		configManager.add(springAsyncThreadClampProperty, true);

		BooleanConfigurationProperty enableGenericTaskExecutorMonitoring = new BooleanConfigurationProperty(genericExecutorMonitoringProperty,
				Boolean.FALSE, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getModule(), fAgent.IAgent_getStringLocalizer()) {

			public void set(Object newValue) {

				// Writing false here makes GenericTaskExecutorTracer shut itself off on its next
				// isShutoff check; the Spring async switch is left unchanged.
				isGenericExecutorMonitoring = (Boolean) newValue;

				if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(SpringAsyncClampConfiguration.module)) {
					fAgent.IAgent_getModuleFeedback().debug(SpringAsyncClampConfiguration.module,
							"Spring Generic Executor monitoring property is : " + isGenericExecutorMonitoring);
				}
			}

		};

		configManager.add(enableGenericTaskExecutorMonitoring, true);

		BooleanConfigurationProperty enableSpringAsyncExtension = new BooleanConfigurationProperty(springAsyncMonitoringEnabledProperty,
				Boolean.TRUE, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getModule(), fAgent.IAgent_getStringLocalizer()) {

			public void set(Object newValue) {

				// Writing false here makes every tracer in the package report itself as shut off,
				// whatever the generic executor switch says.
				isSpringAsyncMonitoringEnabled = (Boolean) newValue;

				if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(SpringAsyncClampConfiguration.module)) {
					fAgent.IAgent_getModuleFeedback().debug(SpringAsyncClampConfiguration.module,
							"Spring Async Extension enabled property is : " + isSpringAsyncMonitoringEnabled);
				}
			}

		};

		configManager.add(enableSpringAsyncExtension, true);

	}

}
