// Stand-in for the agent's component tracer: notes on the current thread's transaction.
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.transactiontrace.Transaction;

public class ComponentTracer
{
    public void noteBoundaryError()
    {
        Transaction transaction = Transaction.current();
        if (transaction != null)
        {
            transaction.boundaryErrors++;
        }
    }

    public void addRootParameter(String key, String value)
    {
        Transaction transaction = Transaction.current();
        if (transaction != null)
        {
            transaction.rootParameters.put(key, value);
        }
    }
}
