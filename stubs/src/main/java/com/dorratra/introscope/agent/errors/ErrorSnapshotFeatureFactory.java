// Stand-in for the agent's error snapshots: an error is recorded on the current transaction.
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.transactiontrace.Transaction;

public class ErrorSnapshotFeatureFactory
{
    public static boolean flagErrorInManagedApplication(String message)
    {
        Transaction transaction = Transaction.current();
        if (transaction == null)
        {
            System.out.println("Error snapshot outside a transaction: " + message);
        }
        else
        {
            transaction.errorSnapshots.add(message);
        }
        return true;
    }
}
