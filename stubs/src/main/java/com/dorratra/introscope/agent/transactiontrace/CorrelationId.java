// Stand-in for the agent's cross-process correlation id: the current transaction's outgoing id, or
// an incoming id that links the current transaction to its caller.
package com.dorratra.introscope.agent.transactiontrace;

public class CorrelationId
{
    private final String id;

    public CorrelationId()
    {
        Transaction transaction = Transaction.current();
        if (transaction == null)
        {
            transaction = new Transaction();
        }
        else if (!transaction.outgoingCorrelationIds.contains(transaction.correlationId))
        {
            transaction.outgoingCorrelationIds.add(transaction.correlationId);
        }
        id = transaction.correlationId;
    }

    public CorrelationId(String incomingId)
    {
        id = incomingId;
        Transaction transaction = Transaction.current();
        if (transaction != null)
        {
            transaction.incomingCorrelationIds.add(incomingId);
        }
    }

    public String getOutgoingCorrelationIdStrippedForHeader()
    {
        return id;
    }
}
