/*
 * Resolves the namespace and operation name from the web service message passed as invocation
 * parameter 1, delegating the parsing to SpringWsUtils. A blank result is logged as a warning. An
 * exception is logged as an error with a debug trace. Either way the matching Unknown constant is
 * returned.
 */
package com.dorratra.field.spring.ws.nameformatter;

import com.dorratra.field.spring.ws.SpringWsUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class SpringWSErrorNameFormatter extends AbstractNameFormatter {

	/**
	 * Captured once in the constructor from the agent's module feedback and used for exception
	 * reporting.
	 */
	private IModuleFeedbackChannel feedbackChannel;

	@Override
	public String getOperationName(InvocationData invocationData) {
		try {
			Object webServiceMessage = invocationData.getInvocationParameterAsObject(1);
	
			String opName = SpringWsUtils.getOperationFromWebServiceMessage(webServiceMessage);
			
			// A null result from SpringWsUtils throws at trim and lands in the catch, so it also
			// ends as UnknownOperationName.
			if (!opName.trim().equals("")) {
				return opName;
			}
			getAgent().IAgent_getModuleFeedback().warn("Found empty WS Operation Name on request " + webServiceMessage.getClass());
		} catch (Exception e) {
			feedbackChannel.error("Error on retrieving WS Operation Name" + e.getMessage());
			feedbackChannel.debug(e);
		}
		return UNKNOWN_OPERATION_NAME;
	}
	@Override
	public String getNamespace(InvocationData invocationData) {
		try {
			Object  webServiceMessage = invocationData.getInvocationParameterAsObject(1);
	
			String namespace = SpringWsUtils.getNamespaceFromWebServiceMessage(webServiceMessage);
			
			if (!namespace.trim().equals("")) {
				return namespace;
			}
			getAgent().IAgent_getModuleFeedback().warn("Found empty Namespace on request " + webServiceMessage.getClass());
		} catch (Exception e) {
			feedbackChannel.error("Error retrieving WS Namespace " + e.getMessage());
			feedbackChannel.debug(e);
		}
		return UNKNOWN_SERVICE;
	}
	public SpringWSErrorNameFormatter(IAgent agent) {
		super(agent);
		feedbackChannel = agent.IAgent_getModuleFeedback();
	}

}
