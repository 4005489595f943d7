/*
 * Resolves names from a message context held in invocation parameter 1. Each lookup calls the
 * context's getRequest method reflectively through SpringWsUtils, then extracts the operation name
 * or namespace from the returned request message. Blank values produce a warning, and exceptions
 * an error with a debug trace. Both return UnknownOperationName or UnknownService.
 */
package com.dorratra.field.spring.ws.nameformatter;

import com.dorratra.field.spring.ws.SpringWsUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class SpringWsFaultNameFormatter extends AbstractNameFormatter {

	/**
	 * Set from the agent's module feedback at construction, before either lookup can run.
	 */
	private IModuleFeedbackChannel feedbackChannel;

	@Override
	public String getOperationName(InvocationData invocationData) {
		try {
			Object messageContext = invocationData.getInvocationParameterAsObject(1);
			
			// The null type and argument arrays ask SpringWsUtils for the no-argument getRequest.
			Object webServiceMessageRequest = SpringWsUtils.invokeMethodOnObject(messageContext, "getRequest", null, null);
	
			String opName = SpringWsUtils.getOperationFromWebServiceMessage(webServiceMessageRequest);
			
			if (!opName.trim().equals("")) {
				return opName;
			}
			// The request's class is named in the warning, so the message type behind a blank name
			// can be identified.
			getAgent().IAgent_getModuleFeedback().warn("Found empty WS Operation Name on request " + webServiceMessageRequest.getClass());
		} catch (Exception e) {
			feedbackChannel.error("Error on retrieving WS Operation Name" + e.getMessage());
			feedbackChannel.debug(e);
		}
		return UNKNOWN_OPERATION_NAME;
	}
	@Override
	public String getNamespace(InvocationData invocationData) {
		try {
			Object messageContext = invocationData.getInvocationParameterAsObject(1);
			
			Object webServiceMessageRequest = SpringWsUtils.invokeMethodOnObject(messageContext, "getRequest", null, null);
			
			String namespace = SpringWsUtils.getNamespaceFromWebServiceMessage(webServiceMessageRequest);
			
			if (!namespace.trim().equals("")) {
				return namespace;
			}
			getAgent().IAgent_getModuleFeedback().warn("Found empty Namespace on request " + webServiceMessageRequest.getClass());
		} catch (Exception e) {
			feedbackChannel.error("Error retrieving WS Namespace " + e.getMessage());
			feedbackChannel.debug(e);
		}
		return UNKNOWN_SERVICE;
	}
	public SpringWsFaultNameFormatter(IAgent agent) {
		super(agent);
		feedbackChannel = agent.IAgent_getModuleFeedback();
	}

}
