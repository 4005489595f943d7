/*
 * When a traced call finishes, this tracer checks by reflection whether its first argument, a
 * message context, holds a response with a fault. It calls getResponse and then hasFault, and only
 * a Boolean true continues. It then calls those methods again to fetch getFaultReason, builds
 * "SOAP Fault: ON <resource>:<reason>", flags it, notes a boundary error and adds one counter
 * incident. Any exception during reflection goes to the agent's feedback channel and is treated as
 * no fault, or as a null reason. The start and doOn* hooks do nothing.
 */
package com.dorratra.field.spring.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.errors.Log;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

public class SpringWsServerFaultTracer extends ASingleInstanceTracerFactoryHC
{
	/**
	 * These method names are looked up by reflection through SpringWsUtils.invokeMethodOnObject,
	 * so the response types are never referenced directly.
	 */
	private static final String GET_FAULT_REASON = "getFaultReason";
	private static final String HAS_FAULT = "hasFault";
	private static final String GET_RESPONSE = "getResponse";

	/**
	 * This is taken from the agent in the constructor and receives every reflection failure from
	 * both helpers below.
	 */
	private IModuleFeedbackChannel feedbackChannel;

	/**
	 * This returns true only if getResponse().hasFault() yields Boolean true. A null context or
	 * response makes invokeMethodOnObject throw NullPointerException, which is caught and gives
	 * false.
	 */
	protected boolean qualifyingExceptionWasThrown(InvocationData invocationData)
	{

		try
		{
			Object messageContext = invocationData.getInvocationParameterAsObject(0);
			Object messageResponse = SpringWsUtils.invokeMethodOnObject(messageContext, GET_RESPONSE, null, null);
			Object fault = SpringWsUtils.invokeMethodOnObject(messageResponse, HAS_FAULT, null, null);
			// A null hasFault result gives false. A non-Boolean result throws ClassCastException
			// inside the try and also ends as false.
			return null != fault && ((Boolean) fault);
		}
		catch (Exception e)
		{
			feedbackChannel.error(e);
		}
		return false;
	}

	public SpringWsServerFaultTracer(IAgent agent, AttributeListing attributes,
            ProbeIdentification probeIdentification,
            Object sampleTracedObject)
    {

        super(agent,attributes, probeIdentification, sampleTracedObject);

        feedbackChannel = agent.IAgent_getModuleFeedback();

    }

	/**
	 * For example, resource "Svc|op" with reason "Invalid input" gives "Svc|op:Invalid input". If
	 * no reason was found, "null" follows the colon.
	 */
	protected String constructErrorMessage(InvocationData invocationData)
	{
		Object messageContext = invocationData.getInvocationParameterAsObject(0);
		String message = extractFault(messageContext);
		return formatParameterizedResource(invocationData) + ":" + message;
	}

	/**
	 * This returns the fault reason string, or null when there is no fault or reflection fails. It
	 * queries the response independently of qualifyingExceptionWasThrown.
	 */
	private String extractFault(Object messageContext)
	{
		String fault = null;
		try
		{
			Object messageResponse = SpringWsUtils.invokeMethodOnObject(messageContext, GET_RESPONSE, null, null);
			Object hasFault = SpringWsUtils.invokeMethodOnObject(messageResponse, HAS_FAULT, null, null);
			if (null != hasFault && ((Boolean) hasFault))
			{
				Object faultReason = SpringWsUtils.invokeMethodOnObject(messageResponse, GET_FAULT_REASON, null,
						null);
				// getFaultReason must return a String, and a null return stays null.
				fault = (String) faultReason;
			}
		}
		catch (Exception e)
		{
			feedbackChannel.error(e);
		}
		return fault;
	}

	@Override
	public void ITracer_finishTrace(int arg0, InvocationData invocationData)
	{
        // Responses without a fault, and contexts that cannot be inspected, record nothing.
        if (!qualifyingExceptionWasThrown(invocationData))
        	return;

        if (Log.out.isDebugEnabled())
        {
            ProbeIdentification pInfo = invocationData.
                        getProbeInformation().getProbeIdentification();

            Log.out.debug("ExceptionErrorReporter: "
                    + pInfo.getRuntimeFullClassName() +
                    "." + pInfo.getProbeMethodName() + " threw an exception");
        }

        // The final text is "SOAP Fault: ON <resource>:<reason>".
        String errorMessage = "SOAP Fault: ON " +  constructErrorMessage(invocationData);

        // When flagging returns false, the fault is neither noted as a boundary error nor counted.
        if ( !ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage))
            return;

        String name = formatParameterizedName(invocationData);

        getAgent().IAgent_getComponentTracer().noteBoundaryError();

        // Each faulting call adds one incident to the counter for its formatted name.
        getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(
                    name).ILongIntervalCounterDataAccumulator_addSingleIncident();

	}

	@Override
	public void ITracer_startTrace(int arg0, InvocationData arg1)
	{
		//nothing to do, all work is done at trace finish
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}


	@Override
	public void doOnStartTrace(int arg0, IStackElement arg1,
			ITransactionElement arg2)
	{

	}

	@Override
	public void doOnEndTrace(int arg0, IStackElement arg1,
			ITransactionElement arg2)
	{

	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int arg0, IStackElement arg1)
	{


	}

}
