/*
 * On each traced call that ends by throwing, this tracer records a web-service client error, and
 * normal returns are ignored. ITracer_finishTrace does all the work, and ITracer_startTrace and
 * the doOn* hooks are empty. Unless summary mode is on, it first builds a message from the thrown
 * exception and asks ErrorSnapshotFeatureFactory to flag it, and stops if that call returns false.
 * It then notes a boundary error on the agent's component tracer and adds one incident to a long
 * interval counter named by formatParameterizedName. The constructor sets summary mode from the
 * "summary" parameter.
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

public class SpringWSCliExcErrorTracer extends ASingleInstanceTracerFactoryHC
{
    /**
     * Set only by the constructor, when "summary" equals "true" ignoring case. When true, the
     * snapshot step is skipped and every throwing call is counted.
     */
    private boolean summary = false;

    @Override
	public void ITracer_finishTrace(int arg0, InvocationData data)
	{
        // Only calls that threw go further, so a normal return records nothing.
        if (!data.hasInvocationThrownException()) return;

        if (!summary)
        {
            if (Log.out.isDebugEnabled())
            {
                ProbeIdentification pInfo = data.
                            getProbeInformation().getProbeIdentification();

                Log.out.debug("ExceptionErrorReporter: "
                        + pInfo.getRuntimeFullClassName() +
                        "." + pInfo.getProbeMethodName() + " threw an exception");
            }



            //create error message
            String errorString = data.getInvocationThrownException().
                                    getMessage();

            // The text is "Web Service Exception at <resource>:<message>". If the exception has no
            // message, string concatenation inserts "null".
            String errorMessage = "Web Service Exception at " + formatParameterizedResource(data) +
                        ":" + errorString;


            // When flagging returns false, the call is neither noted as a boundary error nor
            // counted.
            if (!ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage))
                return;
        }

        String name = formatParameterizedName(data);

        getAgent().IAgent_getComponentTracer().noteBoundaryError();

        // The counter is looked up by name on every call, and each throwing call adds exactly one
        // incident.
        getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(
                    name).ILongIntervalCounterDataAccumulator_addSingleIncident();

	}

	@Override
	public void ITracer_startTrace(int arg0, InvocationData arg1)
	{
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}


    public SpringWSCliExcErrorTracer(IAgent agent, AttributeListing attributes,
                ProbeIdentification probeIdentification,
                Object sampleTracedObject)
    {

        super(agent,attributes, probeIdentification, sampleTracedObject);

        // A missing parameter, or any value other than "true" ignoring case, leaves summary false.
        if (getParameter("summary") != null)
        {
            if (getParameter("summary").equalsIgnoreCase("true")) summary = true;
        }
    }


	@Override
	public void doOnStartTrace(int arg0, IStackElement arg1,
			ITransactionElement arg2) {
	}

	@Override
	public void doOnEndTrace(int arg0, IStackElement arg1,
			ITransactionElement arg2) {
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int arg0, IStackElement arg1) {
	}

}
