/*
 * Turns a metric name template into a concrete name by filling the {appname} and {classname}
 * placeholders. It reads the application name property from the agent on each call and falls back
 * to "Spring" when the property is unset.
 */
package com.dorratra.field.spring.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.Module;

public class RunNameFormatter implements INameFormatter {

	private IAgent agent;
	private static final String APPLICATION_PROFILE_PROPERTY = "introscope.agent.spring.async.application.name";
	Module module = new Module("SpringAsync");
	
	public RunNameFormatter(IAgent agent) {
		this.agent = agent;
	}
	
	/**
	 * Replaces {appname} with the value of introscope.agent.spring.async.application.name
	 * (or "Spring" if it is not set) and {classname} with the runtime simple class name
	 * of the probe.
	 *
	 */
	public String INameFormatter_format(String metricToReportOn, InvocationData data) {
		String appName = agent.IAgent_getIndexedProperties().getProperty(APPLICATION_PROFILE_PROPERTY);
		if (agent.IAgent_getModuleFeedback().isDebugEnabled(module)) {
			agent.IAgent_getModuleFeedback().debug(module, "Application Name derived from profile in RunNameFormatter " + appName);
		}
		// Example: the template "{appname}|{classname}" with the property unset and a runtime
		// simple class name of "MyTask" becomes "Spring|MyTask".
		if (appName == null) {
			appName = "Spring";
		}
		String returnVal = metricToReportOn;
		if(returnVal.contains("{appname}"))
		{
			// String.replace substitutes every occurrence, so a placeholder that appears twice in
			// the template is filled in both places.
			returnVal = returnVal.replace("{appname}", appName);
		}
		if(returnVal.contains("{classname}"))
		{
			returnVal = returnVal.replace("{classname}", data.getProbeInformation().getProbeIdentification().getRuntimeSimpleClassName());
		}
		return returnVal;
	}

}
