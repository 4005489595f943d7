// Stand-in for the agent's transaction element: a component of a traced transaction.
package com.dorratra.introscope.agent.trace.cas;

public interface ITransactionElement
{
}
