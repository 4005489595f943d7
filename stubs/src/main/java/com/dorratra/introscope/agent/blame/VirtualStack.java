// Stand-in for the agent's view of the current thread's blame stack.
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transactiontrace.Transaction;

public class VirtualStack
{
    public VirtualStack(IAgent agent)
    {
    }

    public boolean IBlameStack_isEmpty()
    {
        Transaction transaction = Transaction.current();
        return transaction == null || transaction.stack.isEmpty();
    }

    /** Adds a parameter to the component on top of the stack. */
    public void IBlameStack_addExtraParameter(String key, String value)
    {
        Transaction transaction = Transaction.current();
        if (transaction != null && !transaction.stack.isEmpty())
        {
            transaction.stack.peek().parameters.put(key, value);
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
