/*
 * Resolves the namespace and operation name for a client call that carries exactly two invocation
 * parameters. It reads a service URL from the first and a method name from the second through
 * reflective no-argument calls via SpringUtils. Each lookup trims the text. On a wrong argument
 * count, a non-String or blank result, or any Throwable, it reports an error to the agent's module
 * feedback and returns "default". Because "default" is not null, the base class fallbacks to
 * UnknownService or UnknownOperationName do not apply, and "default" is what gets sanitized and
 * cached.
 */
package com.dorratra.field.spring.ws.nameformatter;

import com.dorratra.field.spring.SpringUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.Module;

public class SpringClientFormatter extends AbstractNameFormatter {

	/**
	 * Static module tag attached to every error this formatter reports.
	 */
	private static Module sModule = new Module("Spring Client WS NameFormatter");
	
	

	public SpringClientFormatter(IAgent agent) {
		super(agent);
    }



	@Override
	public String getNamespace(InvocationData invocationData) {
		try {
			if (invocationData.hasInvocationParametersAvailable()) {
				if (invocationData.getInvocationParameterCount() == 2) {
					// Parameter 0 must expose getServiceUrl; the empty Class and Object arrays
					// select its no-argument form.
					Object serviceUrl = SpringUtils.invokeMethodOnObject(invocationData.getInvocationParameterAsObject(0), "getServiceUrl", new Class[0], new Object[0]);
					if (serviceUrl instanceof String) {
						String surl = ((String)serviceUrl).trim();
						if (surl != null && surl.length() > 0) {
							return surl;
						} else {
							getAgent().IAgent_getModuleFeedback().error(sModule, "ServiceUrl is null or has nor value :: " + surl);
						}
					} else {
						getAgent().IAgent_getModuleFeedback().error(sModule, "Expected type String! Type is " + serviceUrl.getClass().getName() + " with value " + serviceUrl);
					}
				} else {
					getAgent().IAgent_getModuleFeedback().error(sModule, "Wrong number of arguments for invocation " + invocationData);
				}
			} else {
				getAgent().IAgent_getModuleFeedback().error(sModule, "No invocation parameter available!");
			}
		} catch (Throwable e) {
			getAgent().IAgent_getModuleFeedback().error(sModule, "getNamespace()." + "Unable to get Servicename:" + e);
		}
		return "default";
	}



	@Override
	public String getOperationName(InvocationData invocationData) {
		try {
			if (invocationData.hasInvocationParametersAvailable()) {
				if (invocationData.getInvocationParameterCount() == 2) {
					// Parameter 1 must expose getMethodName, called the same way getNamespace
					// calls getServiceUrl.
					Object method = SpringUtils.invokeMethodOnObject(invocationData.getInvocationParameterAsObject(1), "getMethodName", new Class[0], new Object[0]);
					if (method instanceof String) {
						String methodName = ((String)method).trim();
						if (methodName != null && methodName.length() > 0) {
							return methodName;
						} else {
							getAgent().IAgent_getModuleFeedback().error(sModule, "Method name is null or has nor value :: " + methodName);
						}
					} else {
						getAgent().IAgent_getModuleFeedback().error(sModule, "Expected type String! Type is " + method.getClass().getName() + " with value " + method);
					}
				} else {
					getAgent().IAgent_getModuleFeedback().error(sModule, "Wrong number of arguments for invocation " + invocationData);
				}
			} else {
				getAgent().IAgent_getModuleFeedback().error(sModule, "No invocation parameter available!");
			}
		} catch (Throwable e) {
			getAgent().IAgent_getModuleFeedback().error(sModule, "getServiceName()." + "Unable to get Servicename:" + e);
		}
		return "default";
	}
}
