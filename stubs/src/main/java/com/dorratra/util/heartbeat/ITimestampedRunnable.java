// Stand-in for the agent's periodic behaviour.
package com.dorratra.util.heartbeat;

public interface ITimestampedRunnable
{
    void ITimestampedRunnable_execute(long now);
}
