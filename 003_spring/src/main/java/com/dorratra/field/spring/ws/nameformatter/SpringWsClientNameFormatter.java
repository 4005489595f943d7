/*
 * Reads the outgoing request message from invocation parameter 1 and asks SpringWsUtils for its
 * operation name and namespace. Whitespace-only results are warned about, and exceptions are
 * reported with a debug trace. Both cases fall back to UnknownOperationName or UnknownService.
 */
package com.dorratra.field.spring.ws.nameformatter;

import com.dorratra.field.spring.ws.SpringWsUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class SpringWsClientNameFormatter extends AbstractNameFormatter {

	/**
	 * Taken from the agent in the constructor; carries the error and debug output of both lookups.
	 */
	private IModuleFeedbackChannel feedbackChannel;

	@Override
	public String getOperationName(InvocationData invocationData) {
		try {
			Object webServiceMessageRequest = invocationData.getInvocationParameterAsObject(1);
	
			String opName = SpringWsUtils.getOperationFromWebServiceMessage(webServiceMessageRequest);
			
			if (!opName.trim().equals("")) {
				return opName;
			}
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
			Object webServiceMessageRequest = invocationData.getInvocationParameterAsObject(1);
	
			String namespace = SpringWsUtils.getNamespaceFromWebServiceMessage(webServiceMessageRequest);
			
			// A null namespace from SpringWsUtils fails at trim and is handled by the catch,
			// giving UnknownService.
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
	public SpringWsClientNameFormatter(IAgent agent) {
		super(agent);
		feedbackChannel = agent.IAgent_getModuleFeedback();
	}

}
