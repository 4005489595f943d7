// Stand-in for the agent's blame point tracer: a component on the thread's blame stack, with
// its response time and count metrics, and the parameters of the invocation's callback.
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.ComponentTracer;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.Transaction;
import com.dorratra.util.properties.AttributeListing;

public class BlamePointTracer extends ASingleInstanceTracerFactoryHC
{
    public BlamePointTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probe, Object sample)
    {
        super(agent, attributes, probe, sample);
    }

    public void ITracer_startTrace(int index, InvocationData data)
    {
        Transaction.Component component = Transaction.enter(getComponentName(data));
        data.setComponentAt(component, index);
        doOnStartTrace(index, data, component);
    }

    public void ITracer_finishTrace(int index, InvocationData data)
    {
        Transaction.Component component = data.getComponentAt(index);
        if (component == null)
        {
            return;
        }
        if (data.isParameterCallbackInitialized())
        {
            data.getParameterCallback().IInvocationDataParameterCallback_addParameters(data, component.parameters);
        }
        Transaction.leave(component);
        getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component.name + ":Average Response Time (ms)")
            .ILongAggregatingDataAccumulator_recordDataPoint(System.currentTimeMillis() - component.started);
        getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component.name + ":Responses Per Interval")
            .ILongIntervalCounterDataAccumulator_addSingleIncident();
        doOnEndTrace(index, data, component);
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }

    public void doOnStartTrace(int index, IStackElement element, ITransactionElement transactionElement)
    {
    }

    public void doOnEndTrace(int index, IStackElement element, ITransactionElement transactionElement)
    {
    }

    protected void doOnAbortedTransactionEndTrace(int index, IStackElement element)
    {
    }

    protected String getComponentName(InvocationData data)
    {
        return formatParameterizedName(data);
    }

    public void consumeComponentId(InvocationData data)
    {
        data.clearComponents();
    }

    public ComponentTracer getComponentTracer()
    {
        return getAgent().IAgent_getComponentTracer();
    }
}
