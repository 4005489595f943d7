/*
 * Resolves names for server-side handling from a message context in invocation parameter 0. Each
 * lookup invokes getRequest on the context reflectively, and SpringWsUtils reads the operation
 * name or namespace from the returned request. Blank results log a warning, and exceptions log an
 * error plus a debug trace. Either way the lookup falls back to UnknownOperationName or
 * UnknownService.
 */
package com.dorratra.field.spring.ws.nameformatter;

import com.dorratra.field.spring.ws.SpringWsUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class SpringWsServerNameFormatter extends AbstractNameFormatter {

	/**
	 * Filled from the agent's module feedback in the constructor and used only inside the catch
	 * blocks.
	 */
	private IModuleFeedbackChannel feedbackChannel;

	@Override
	public String getOperationName(InvocationData invocationData) {
		try {
			// The context is read from parameter 0 here, whereas the fault and error formatters
			// read parameter 1.
			Object messageContext = invocationData.getInvocationParameterAsObject(0);
			
			Object webServiceMessageRequest = SpringWsUtils.invokeMethodOnObject(messageContext, "getRequest", null, null);
	
			String opName = SpringWsUtils.getOperationFromWebServiceMessage(webServiceMessageRequest);
			
			if (!opName.trim().equals("")) {
				return opName;
			}
			getAgent().IAgent_getModuleFeedback().warn("Found empty WS Operation Name on request " + webServiceMessageRequest.getClass());
		} catch (Exception e) {
			feedbackChannel.error("Error retrieving WS Server name " + e.getMessage());
			feedbackChannel.debug(e);
		}
		return UNKNOWN_OPERATION_NAME;
	}
	@Override
	public String getNamespace(InvocationData invocationData) {
		try {
			Object messageContext = invocationData.getInvocationParameterAsObject(0);
			
			Object  webServiceMessageRequest = SpringWsUtils.invokeMethodOnObject(messageContext, "getRequest", null, null);
	
			String namespace = SpringWsUtils.getNamespaceFromWebServiceMessage(webServiceMessageRequest);
			
			// Whitespace-only namespaces count as empty, so the warning fires and UnknownService
			// is returned.
			if (!namespace.trim().equals("")) {
				return namespace;
			}
			getAgent().IAgent_getModuleFeedback().warn("Found empty Namespace on request " + webServiceMessageRequest.getClass());
		} catch (Exception e) {
			feedbackChannel.error("Error retrieving WS Server Namespace " + e.getMessage());
			feedbackChannel.debug(e);
		}
		return UNKNOWN_SERVICE;
	}
	public SpringWsServerNameFormatter(IAgent agent) {
		super(agent);
		feedbackChannel = agent.IAgent_getModuleFeedback();
	}
	

}
