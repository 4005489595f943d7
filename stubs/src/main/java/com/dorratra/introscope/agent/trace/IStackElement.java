// Stand-in for the agent's stack element: the data of one probe hit on the traced stack.
package com.dorratra.introscope.agent.trace;

public interface IStackElement
{
}
