// Stand-in for the agent's heartbeat: runs each behaviour every period on a daemon thread.
package com.dorratra.util.heartbeat;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class Heartbeat
{
    private final Timer timer = new Timer("Heartbeat", true);
    private final List<ITimestampedRunnable> behaviors = new CopyOnWriteArrayList<ITimestampedRunnable>();

    public void addBehavior(final ITimestampedRunnable behavior, String name, boolean atFixedRate, long periodMs, boolean runNow)
    {
        behaviors.add(behavior);
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                behavior.ITimestampedRunnable_execute(System.currentTimeMillis());
            }
        }, runNow ? 0 : periodMs, periodMs);
    }

    public void runAll()
    {
        for (ITimestampedRunnable behavior : behaviors)
        {
            behavior.ITimestampedRunnable_execute(System.currentTimeMillis());
        }
    }
}
