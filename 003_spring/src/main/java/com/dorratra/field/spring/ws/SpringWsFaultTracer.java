/*
 * Each call to the traced method is recorded as a SOAP fault when the call begins.
 * ITracer_startTrace does all the work, and the finish and doOn* hooks do nothing. Unless summary
 * mode is on, it flags an error snapshot with the text "SOAP Fault: On <resource>", and stops if
 * flagging returns false. It then notes a boundary error and adds one incident to the interval
 * counter named by formatParameterizedName. Summary mode comes from the "summary" constructor
 * parameter.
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
import com.dorratra.util.properties.AttributeListing;

public class SpringWsFaultTracer extends ASingleInstanceTracerFactoryHC
{
    /**
     * This becomes true only when the "summary" parameter equals "true" ignoring case. When true,
     * every invocation is counted without a snapshot.
     */
    private boolean summary = false;

	@Override
	public void ITracer_finishTrace(int arg0, InvocationData arg1)
	{
		//nothing to do
	}

	@Override
	public void ITracer_startTrace(int arg0, InvocationData data)
	{
        // No return value or exception is inspected, so merely entering the traced method counts
        // as a fault.
        if (!summary)
        {
            if (Log.out.isDebugEnabled())
            {
                ProbeIdentification pInfo = data.
                            getProbeInformation().getProbeIdentification();

                Log.out.debug("SpringWsFaultTracer: "
                        + pInfo.getRuntimeFullClassName() +
                        "." + pInfo.getProbeMethodName() + " was invoked");
            }

            // Unlike the client tracer, the message holds only the resource and no exception text.
            String errorMessage = "SOAP Fault: On " +  formatParameterizedResource(data);

            // When flagging returns false, the call is neither noted nor counted.
            if ( !ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage))
                return;
        }

        String name = formatParameterizedName(data);

        getAgent().IAgent_getComponentTracer().noteBoundaryError();

        // Each qualifying invocation adds exactly one incident to the counter for its formatted
        // name.
        getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(
                    name).ILongIntervalCounterDataAccumulator_addSingleIncident();


	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

    public SpringWsFaultTracer(IAgent agent, AttributeListing attributes,
            ProbeIdentification probeIdentification,
            Object sampleTracedObject)
    {

        super(agent,attributes, probeIdentification, sampleTracedObject);

        // If the parameter is absent or not "true", summary stays false.
        if (getParameter("summary") != null)
        {
            if (getParameter("summary").equalsIgnoreCase("true")) summary = true;
        }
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
