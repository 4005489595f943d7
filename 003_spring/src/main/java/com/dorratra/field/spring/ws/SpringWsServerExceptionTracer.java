/*
 * When a traced call starts, this tracer records a server-side SOAP fault if the call's third
 * argument, at index 2, is non-null. It expects that argument to be an Exception and builds "SOAP
 * Fault: ON <resource>:<message>" from it. If ErrorSnapshotFeatureFactory accepts the flag, it
 * notes a boundary error and adds one incident to the counter named by formatParameterizedName.
 * There is no summary mode, and the finish and doOn* hooks do nothing.
 */
package com.dorratra.field.spring.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.properties.AttributeListing;

public class SpringWsServerExceptionTracer extends ASingleInstanceTracerFactoryHC
{


    public SpringWsServerExceptionTracer(IAgent agent, AttributeListing attributes,
            ProbeIdentification probeIdentification,
            Object sampleTracedObject)
    {

        super(agent,attributes, probeIdentification, sampleTracedObject);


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



	@Override
	public void ITracer_finishTrace(int arg0, InvocationData arg1)
	{
        //nothing to do, all work is done at trace start
	}

	@Override
    public void ITracer_startTrace(int index, InvocationData invocationData)
 	{

		// Index 2 is the third invocation argument, and this code takes it as the fault.
		Object faultObject = invocationData.getInvocationParameterAsObject(2);
		// A null argument means no fault, so nothing is flagged or counted.
		if (faultObject != null)
		{
			// The argument must be an Exception, or this cast throws ClassCastException.
			Exception fault = (Exception) faultObject;
			String message = fault.getMessage();
			// If the exception has no message, the text ends in ":null".
			String errorMessage = "SOAP Fault: ON " + formatParameterizedResource(invocationData) + ":"
					+ message;
			// Counting only happens after a successful flag, so a rejected flag also suppresses
			// the boundary error and the counter.
			if (!ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage))
				return;

			String name = formatParameterizedName(invocationData);

			getAgent().IAgent_getComponentTracer().noteBoundaryError();

			getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(
					name).ILongIntervalCounterDataAccumulator_addSingleIncident();
		}
 	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
