// Stand-in for the agent's frontend tracer: starts the thread's transaction and ends it when it
// finishes.
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.Transaction;
import com.dorratra.util.properties.AttributeListing;

public class FrontendTracer extends BlamePointTracer
{
    public FrontendTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probe, Object sample)
    {
        super(agent, attributes, probe, sample);
    }

    public void ITracer_startTrace(int index, InvocationData data)
    {
        if (Transaction.current() == null)
        {
            Transaction.begin();
        }
        super.ITracer_startTrace(index, data);
    }

    public void ITracer_finishTrace(int index, InvocationData data)
    {
        Transaction transaction = Transaction.current();
        Transaction.Component component = data.getComponentAt(index);
        super.ITracer_finishTrace(index, data);
        if (transaction != null && component != null && transaction.began(component))
        {
            transaction.end();
        }
    }
}
