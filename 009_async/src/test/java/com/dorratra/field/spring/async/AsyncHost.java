/*
 * Gives the async tests one Spring executor with a single worker, whose task decorator fires the
 * run tracer around each task, and the request, execute and generic tracers that the tests fire by
 * hand. fire starts the enabled tracers, runs the call and finishes them in reverse order.
 * handOver keeps the worker busy, sends tasks through a chosen tracer array with or without a
 * surrounding request, then releases the worker, waits for it to finish and returns the
 * transactions ended meanwhile. count reads one counter out of the metrics report text.
 */
package com.dorratra.field.spring.async;

import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/** The agent's part in the tests: the part's tracers, fired around the calls of a Spring executor. */
class AsyncHost
{
    static final Agent agent = Agent.getInstance();
    private static final String FORMATTER = RunNameFormatter.class.getName();

    final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
    /**
     * Tracers are built with null probe identifications; each hit takes its probe from the data
     * that data() builds.
     */
    final FrontendTracer request = new FrontendTracer(agent, new AttributeListing("Frontends|Apps|Orders", null), null, null);
    /**
     * The two tracers of each probe share one hit, and only the first has a metric name the tests
     * check.
     */
    final ASingleInstanceTracerFactoryHC[] execute = {
        new TaskExecutorTracer(agent, new AttributeListing("Spring|Executor|{classname}", FORMATTER), null, null),
        new TaskExecuterInvocationTracer(agent, new AttributeListing("unused", null), null, null) };
    final ASingleInstanceTracerFactoryHC[] generic = {
        new GenericTaskExecutorTracer(agent, new AttributeListing("Spring|Pool", null), null, null),
        new GenericTaskExecuterInvocationTracer(agent, new AttributeListing("unused", null), null, null) };
    final RunBlamePointTracer run = new RunBlamePointTracer(agent, new AttributeListing("Frontends|Apps|{appname}|{classname}", FORMATTER), null, null);

    AsyncHost() throws Exception
    {
        // Each new host starts the service again; the rules test shows that a restart reads the
        // current clamp and leaves the switches as they were.
        new SpringUtilityService().IAgentService_startService(agent, null);
        executor.setCorePoolSize(1);
        executor.setTaskDecorator(task -> () -> fire(data(task, "run"), task, run));
        executor.initialize();
    }

    static InvocationData data(Object probed, String method, Object... parameters)
    {
        // The probe's class is the runtime class of the probed object, for example
        // java.util.concurrent.FutureTask for a task passed in directly.
        return new InvocationData(new ProbeIdentification(probed.getClass().getName(), method), probed, parameters, null);
    }

    /** A probe hit: start and finish around the call, skipping the tracers that are shut off. */
    static void fire(InvocationData data, Runnable call, ASingleInstanceTracerFactoryHC... tracers)
    {
        // on remembers which tracers were started, so finish goes only to those.
        boolean[] on = new boolean[tracers.length];
        for (int i = 0; i < tracers.length; i++)
        {
            on[i] = !tracers[i].ITracerFactory_isShutoff();
            if (on[i])
            {
                tracers[i].ITracer_startTrace(i, data);
            }
        }
        call.run();
        for (int i = tracers.length - 1; i >= 0; i--)
        {
            if (on[i])
            {
                tracers[i].ITracer_finishTrace(i, data);
            }
        }
    }

    /**
     * Hands the tasks to the target through its execute probe (inside a request or not) while the
     * worker is busy, then lets them run; returns the transactions ended meanwhile.
     */
    String handOver(boolean inRequest, ASingleInstanceTracerFactoryHC[] tracers, Executor target, Runnable... tasks) throws Exception
    {
        CountDownLatch over = new CountDownLatch(1);
        // The blocking task is handed straight to the executor, so no execute tracer sees it,
        // though the decorator still fires the run tracer around it.
        executor.execute(new FutureTask<Boolean>(() -> over.await(10, TimeUnit.SECONDS)));
        Runnable calls = () ->
        {
            for (Runnable task : tasks)
            {
                fire(data(target, "execute", task), () -> target.execute(task), tracers);
            }
        };
        // Passing false checks what the execute probes do when no transaction is open.
        if (inRequest)
        {
            fire(data(this, "placeOrder"), calls, request);
        }
        else
        {
            calls.run();
        }
        over.countDown();
        // With one worker, the completion of this empty task means every task handed over before
        // it has run.
        executor.submit(() -> null).get();
        // The ended transactions are taken, so the next call returns only newer ones.
        return agent.takeEndedTransactions();
    }

    /** The count of a counter metric, 0 when it was never recorded. */
    static long count(String metric)
    {
        // A report line such as "X:Scheduled = 4" for metric "X:Scheduled" gives 4, because the
        // value starts right after the metric name and the three characters " = ".
        for (String line : agent.metricsReport().split("\n"))
        {
            if (line.startsWith(metric + " = "))
            {
                return Long.parseLong(line.substring(metric.length() + 3));
            }
        }
        return 0;
    }
}
