/*
 * Runs five sections in a fixed order, each headed by the current clamp, the two monitoring
 * switches and which tracers are shut off, and then prints the metrics report. Every probe hit
 * goes through fire, which starts each enabled tracer in array order, runs the real call and
 * finishes the tracers in reverse order. request blocks the single worker on a latch, so tasks
 * handed over during a request stay queued until its frontend has ended. Hot property changes
 * between sections are never undone, so each section sees the settings left by the ones before it.
 */
package com.dorratra.field.spring.async.example;

import com.dorratra.field.spring.async.GenericTaskExecuterInvocationTracer;
import com.dorratra.field.spring.async.GenericTaskExecutorTracer;
import com.dorratra.field.spring.async.RunBlamePointTracer;
import com.dorratra.field.spring.async.RunNameFormatter;
import com.dorratra.field.spring.async.SpringAsyncClampConfiguration;
import com.dorratra.field.spring.async.SpringUtilityService;
import com.dorratra.field.spring.async.TaskExecuterInvocationTracer;
import com.dorratra.field.spring.async.TaskExecutorTracer;
import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.concurrent.ListenableFutureTask;

/**
 * Does the agent's part for Spring async tasks: starts SpringUtilityService, makes the part's tracers
 * with their probe settings and fires the probes around real calls. A request (the agent's own
 * frontend) hands tasks to a Spring ThreadPoolTaskExecutor (the execute probe); the executor's one
 * worker runs them (the run probe, fired from the executor's TaskDecorator) once the request is over.
 */
public class SpringAsyncExample
{
    private static final Agent agent = Agent.getInstance();
    /**
     * The name is filled in only when absent, so a value given on the command line takes
     * precedence over "Shop".
     */
    private static final String APPLICATION_NAME = "introscope.agent.spring.async.application.name";
    /**
     * One formatter fills {appname} and {classname} in every metric name below; the request
     * frontend's fixed name does not use it.
     */
    private static final String FORMATTER = RunNameFormatter.class.getName();
    private static final ProbeIdentification REQUEST = new ProbeIdentification("com.acme.OrderController", "placeOrder");
    private static final ProbeIdentification EXECUTE = new ProbeIdentification(ThreadPoolTaskExecutor.class.getName(), "execute");
    private static final ProbeIdentification POOL_EXECUTE = new ProbeIdentification(ThreadPoolExecutor.class.getName(), "execute");

    /**
     * Each array holds the tracers of one probe, and fire passes a tracer's position in its array
     * as the index to startTrace and finishTrace.
     */
    private static final ASingleInstanceTracerFactoryHC[] requestTracers = {
        new FrontendTracer(agent, new AttributeListing("Frontends|Apps|Orders", null), REQUEST, null) };
    private static final ASingleInstanceTracerFactoryHC[] executeTracers = {
        new TaskExecutorTracer(agent, new AttributeListing("Spring|{appname}|Task Executors|{classname}", FORMATTER), EXECUTE, null),
        new TaskExecuterInvocationTracer(agent, new AttributeListing("Spring|{appname}|Task Executors|{classname}", FORMATTER), EXECUTE, null) };
    /**
     * These tracers report themselves shut off until the generic executor monitoring property is
     * true, so they stay idle until section 4.
     */
    private static final ASingleInstanceTracerFactoryHC[] poolExecuteTracers = {
        new GenericTaskExecutorTracer(agent, new AttributeListing("Spring|{appname}|Executors|{classname}", FORMATTER), POOL_EXECUTE, null),
        new GenericTaskExecuterInvocationTracer(agent, new AttributeListing("Spring|{appname}|Executors|{classname}", FORMATTER), POOL_EXECUTE, null) };
    /**
     * The run tracer's probe names FutureTask here, but each hit carries a probe built by the task
     * decorator from the task's actual class.
     */
    private static final ASingleInstanceTracerFactoryHC[] runTracers = {
        new RunBlamePointTracer(agent, new AttributeListing("Frontends|Apps|{appname}|Tasks|{classname}", FORMATTER),
            new ProbeIdentification(FutureTask.class.getName(), "run"), null) };

    /**
     * With a core pool size of 1 there is a single worker, so the latch task in request holds back
     * every task queued after it.
     */
    private static final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();

    public static void main(String[] args) throws Exception
    {
        if (System.getProperty(APPLICATION_NAME) == null)
        {
            System.setProperty(APPLICATION_NAME, "Shop");
        }
        // The service is started before any tracer fires, and the clamp and the switches shown by
        // section depend on it.
        new SpringUtilityService().IAgentService_startService(agent, new HashMap<String, String>());
        executor.setCorePoolSize(1);
        executor.setThreadNamePrefix("async-");
        // Each task handed to the executor is wrapped, so the run probe fires on the worker thread
        // with the task itself as target, for example a ListenableFutureTask in section 3.
        executor.setTaskDecorator(task -> () -> fire(new InvocationData(
            new ProbeIdentification(task.getClass().getName(), "run"), task, new Object[0], null), task, runTracers));
        executor.initialize();

        section("1. SpringUtilityService started; a request hands two tasks to the Spring executor");
        // The task is kept so that section 2 can hand the same FutureTask instance over a second
        // time.
        FutureTask<String> confirm = task("confirm order");
        request(() ->
        {
            execute(confirm);
            execute(task("reserve stock"));
        });
        section("2. Outside a request: a new task, and the first task handed over again");
        execute(task("nightly cleanup"));
        // confirm has already run, so a second run of this FutureTask does not call its callable
        // again.
        execute(confirm);
        // With one worker, tasks run in the order they were queued, so waiting for this empty task
        // means every earlier task has finished.
        executor.submit(() -> null).get();

        // With the clamp at 2, three of the four tasks handed over below are tracked and
        // correlated and the fourth is refused, because no more are kept once clamp plus one are
        // waiting.
        agent.changeHotProperty("introscope.agent.spring.thread.clamp", "2");
        section("3. Hot change: thread clamp 2; one request hands over four tasks while the worker is busy");
        request(() ->
        {
            for (int i = 1; i <= 4; i++)
            {
                // A new task on each pass, so the clamp counts four distinct tasks rather than one
                // task handed over four times.
                execute(new ListenableFutureTask<String>(() -> "ship parcel"));
            }
        });

        agent.changeHotProperty("introscope.agent.spring.generic.executor.monitoring", "true");
        section("4. Hot change: generic executor monitoring on; the request hands a task to the JDK pool");
        request(() ->
        {
            FutureTask<String> task = task("send invoice");
            ThreadPoolExecutor pool = executor.getThreadPoolExecutor();
            // The POOL_EXECUTE probe is fired around the JDK pool that the Spring executor wraps,
            // with the pool as target, so the generic tracers see a plain ThreadPoolExecutor.
            fire(new InvocationData(POOL_EXECUTE, pool, new Object[] { task }, null), () -> pool.execute(task), poolExecuteTracers);
        });

        // With async monitoring off, the execute, pool and run tracers all report shut off, even
        // though generic monitoring is still on, so section 5 traces only the request frontend.
        agent.changeHotProperty("introscope.agent.spring.async.monitoring.enabled", "false");
        section("5. Hot change: Spring async monitoring off");
        request(() -> execute(task("notify customer")));

        // Every section has already waited for its tasks, so nothing is still queued when the
        // executor shuts down.
        executor.shutdown();
        System.out.println("\n== Metrics\n" + agent.metricsReport());
    }

    private static FutureTask<String> task(String work)
    {
        return new FutureTask<String>(() -> work);
    }

    /** The execute probe around the application's call of the Spring executor. */
    private static void execute(Runnable task)
    {
        // The real execute call runs inside fire, so the task is handed over while the execute
        // tracers are started, and a request's transaction is still open at that point.
        fire(new InvocationData(EXECUTE, executor, new Object[] { task }, null), () -> executor.execute(task), executeTracers);
    }

    /**
     * One request with its own frontend: the worker is kept busy until the request is over, then the
     * tasks run, each in its own transaction when its run probe correlates it.
     */
    private static void request(Runnable body) throws Exception
    {
        // The latch keeps the one worker busy for up to ten seconds, until the request body is
        // over.
        CountDownLatch requestOver = new CountDownLatch(1);
        // The blocking task goes through the execute probe too, but outside any request.
        execute(new FutureTask<Boolean>(() -> requestOver.await(10, TimeUnit.SECONDS)));
        fire(new InvocationData(REQUEST, null, new Object[0], null), body, requestTracers);
        // Released only after fire has finished the frontend, so the queued tasks run after the
        // request's transaction has ended.
        requestOver.countDown();
        executor.submit(() -> null).get();
    }

    private static void section(String title)
    {
        System.out.println("\n== " + title);
        System.out.println("   clamp " + SpringAsyncClampConfiguration.getThreadClampValue()
            + ", generic executor monitoring " + SpringAsyncClampConfiguration.isGenericExecutorMonitoringEnabled()
            + ", async monitoring " + SpringAsyncClampConfiguration.isSpringAsyncMonitoringEnabled()
            + "; shut off: execute " + executeTracers[0].ITracerFactory_isShutoff() + "/" + executeTracers[1].ITracerFactory_isShutoff()
            + ", pool execute " + poolExecuteTracers[0].ITracerFactory_isShutoff() + "/" + poolExecuteTracers[1].ITracerFactory_isShutoff()
            + ", run " + runTracers[0].ITracerFactory_isShutoff());
    }

    /** A probe hit as the agent makes it: start and finish around the call, skipping shut-off tracers. */
    private static void fire(InvocationData data, Runnable call, ASingleInstanceTracerFactoryHC[] tracers)
    {
        // on records which tracers were started, so that only those are finished even if a
        // shut-off flag changes during the call.
        boolean[] on = new boolean[tracers.length];
        for (int i = 0; i < tracers.length; i++)
        {
            on[i] = !tracers[i].ITracerFactory_isShutoff();
            if (on[i])
            {
                tracers[i].ITracer_startTrace(i, data);
            }
        }
        // The finally block finishes the started tracers even when the call throws.
        try
        {
            call.run();
        }
        finally
        {
            // Tracers are finished in reverse order, so the one started last is finished first and
            // the traces nest.
            for (int i = tracers.length - 1; i >= 0; i--)
            {
                if (on[i])
                {
                    tracers[i].ITracer_finishTrace(i, data);
                }
            }
        }
    }
}
