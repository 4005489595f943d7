/*
 * At trace start, this blame-point tracer tags the current blame stack with web-service identity.
 * It first runs the base BlamePointTracer start logic and sets the component name at the given
 * index. It then reads namespace, service and operation name from the invocation data under fixed
 * keys, with the probe's method name used when the operation name is missing or empty. Each
 * non-empty value is added as an extra parameter to a VirtualStack created per tracer from the
 * agent.
 */
package com.dorratra.field.spring.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

public class SpringWebServiceBlamePointTracer extends BlamePointTracer
{
	/**
	 * These three names are the extra-parameter keys written to the blame stack.
	 */
	private static final String OPERATIONNAME = "operationname";
	private static final String NAMESPACE = "namespace";
	private static final String SERVICE = "service";
	/**
	 * These are lookup keys for the invocation data. Their values are cast to String, so any other
	 * value type makes the cast fail.
	 */
	private static final String COM_WILY_POWERPACK_WEBSERVICES_TRACE_OPERATION_NAME_KEY = "com.dorratra.powerpack.webservices.trace.OperationNameKey";
	private static final String COM_WILY_POWERPACK_WEBSERVICES_TRACE_SERVICE_NAME_KEY = "com.dorratra.powerpack.webservices.trace.ServiceNameKey";
	private static final String COM_WILY_POWERPACK_WEBSERVICES_TRACE_NAMESPACE_KEY = "com.dorratra.powerpack.webservices.trace.NamespaceKey";

	/**
	 * This is the agent's module feedback channel. It is only used for debug output and is checked
	 * for null before each use.
	 */
	private IModuleFeedbackChannel logger = null;
	private VirtualStack stack;

	public SpringWebServiceBlamePointTracer(IAgent agent,
			AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object sample)
	{
		super(agent, attributeListing, probeIdentification, sample);
		this.logger = agent.IAgent_getModuleFeedback();
		// The field has no initializer, so this branch runs for every new instance and gives each
		// tracer its own VirtualStack.
		if (null == stack)
			stack = new VirtualStack(agent);
	}

	@Override
    public void ITracer_startTrace(int index, InvocationData invocationData)
 	{
	    // The base class's start handling runs before any extra parameters are added.
	    super.ITracer_startTrace(index, invocationData);

		String component = getComponentName(invocationData);

		invocationData.setComponentNameAt(component, index);

		String nameSpace = (String) invocationData
				.get(COM_WILY_POWERPACK_WEBSERVICES_TRACE_NAMESPACE_KEY);
		String serviceName = (String) invocationData
				.get(COM_WILY_POWERPACK_WEBSERVICES_TRACE_SERVICE_NAME_KEY);
		String operationName = (String) invocationData
				.get(COM_WILY_POWERPACK_WEBSERVICES_TRACE_OPERATION_NAME_KEY);
		// Fallback example: if no operation name was stored, a probe on method "process" adds
		// operationname=process.
		if (null == operationName || operationName.length() == 0)
		{
			if (null != logger && logger.isDebugEnabled())
				logger.debug("operationname is null, using method name");
			operationName = invocationData.getProbeInformation()
					.getProbeIdentification().getProbeMethodName();
		}
		// Null or empty values are skipped, so the stack only gets keys that have content.
		if (null != serviceName && serviceName.length() > 0)
			stack.IBlameStack_addExtraParameter(SERVICE, serviceName);
		if (null != nameSpace && nameSpace.length() > 0)
			stack.IBlameStack_addExtraParameter(NAMESPACE, nameSpace);
		if (null != operationName && operationName.length() > 0)
			stack.IBlameStack_addExtraParameter(OPERATIONNAME, operationName);

 	}
}
