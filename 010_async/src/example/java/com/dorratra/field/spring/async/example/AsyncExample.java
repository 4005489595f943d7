/*
 * Simulates, through the agent's tracers, a request that hands a FutureTask to a
 * SimpleAsyncTaskExecutor, followed by the task's run on an executor thread. The first request
 * uses the application-name system property as found. The second uses it with the property set to
 * "Orders" if it was unset. request() opens the frontend trace, fires the registering tracer on
 * execute(task) and then calls run(), which fires the run tracer around the task on an executor
 * thread through fire(). A second run of the already-registered task follows; its ended
 * transactions and then the metrics report are printed.
 */
package com.dorratra.field.spring.async.example;

import java.util.concurrent.FutureTask;

import org.springframework.core.task.SimpleAsyncTaskExecutor;

import com.dorratra.field.spring.async.RunBlamePointTracer;
import com.dorratra.field.spring.async.RunNameFormatter;
import com.dorratra.field.spring.async.TaskExecuterInvocationTracer;
import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * Does the agent's part for 010_async: a request submits a task to Spring's executor (004's
 * tracer registers it), the executor's thread runs it under 010's run tracer and name formatter,
 * and the agent prints the transactions and metrics.
 */
public class AsyncExample
{
    private static final String APPLICATION_NAME = "introscope.agent.spring.async.application.name";
    private static final Agent AGENT = Agent.getInstance();
    private static final ProbeIdentification CONFIRM = new ProbeIdentification("com.acme.OrderController", "confirm");
    private static final ProbeIdentification EXECUTE = new ProbeIdentification("org.springframework.core.task.SimpleAsyncTaskExecutor", "execute");
    private static final ProbeIdentification RUN = new ProbeIdentification("java.util.concurrent.FutureTask", "run");

    private static final FrontendTracer REQUEST = new FrontendTracer(AGENT, new AttributeListing("Frontends|Apps|OrderController", null), CONFIRM, null);
    private static final TaskExecuterInvocationTracer REGISTER = new TaskExecuterInvocationTracer(AGENT, new AttributeListing(null, null), EXECUTE, null);
    private static final RunBlamePointTracer RUN_TRACER = new RunBlamePointTracer(AGENT,
        new AttributeListing("Frontends|Apps|{appname}|Tasks|{classname}", RunNameFormatter.class.getName()), RUN, null);
    /**
     * SimpleAsyncTaskExecutor starts a new thread for each submitted task, and "async-" prefixes
     * those threads' names.
     */
    private static final SimpleAsyncTaskExecutor EXECUTOR = new SimpleAsyncTaskExecutor("async-");

    public static void main(String[] args) throws Exception
    {
        System.out.println("== A request submits a task (" + APPLICATION_NAME + "=" + System.getProperty(APPLICATION_NAME) + ")");
        // The property is printed as found here, so this request runs with no application name
        // unless one was passed on the command line.
        request(new FutureTask<String>(() -> "order 7 confirmed"));
        // The property is set only when absent, so a value given with -D is kept for the second
        // request.
        if (System.getProperty(APPLICATION_NAME) == null)
        {
            System.setProperty(APPLICATION_NAME, "Orders");
        }
        System.out.println("== A request submits a task (" + APPLICATION_NAME + "=" + System.getProperty(APPLICATION_NAME) + ")");
        FutureTask<String> task = new FutureTask<String>(() -> "order 8 confirmed");
        request(task);
        // Drops the transactions ended so far, so the call after run(task) returns only what the
        // second run ends.
        AGENT.takeEndedTransactions();
        // The task has already completed, so FutureTask.run() does not call its callable again;
        // the output shows whether the run tracer still ends a transaction.
        run(task);
        String ended = AGENT.takeEndedTransactions();
        System.out.println("== Transactions of a second run() of the same task: " + (ended.isEmpty() ? "none" : ended));
        System.out.println("== Metrics");
        System.out.print(AGENT.metricsReport());
    }

    /** The request's probed execute(task); it waits for the task, which runs on the executor's thread. */
    private static void request(FutureTask<String> task) throws Exception
    {
        InvocationData confirm = new InvocationData(CONFIRM, null, new Object[0], null);
        REQUEST.ITracer_startTrace(0, confirm);
        // There is no work here: the probe brackets execute() with the executor as the probed
        // instance and the task as its only argument, as the registering tracer expects.
        fire(REGISTER, new InvocationData(EXECUTE, EXECUTOR, new Object[] { task }, null), null);
        // run() waits for the executor thread, so task.get() on the next line returns at once, and
        // the request's trace finishes only after the task's trace.
        run(task);
        System.out.println("Task result: " + task.get());
        REQUEST.ITracer_finishTrace(0, confirm);
    }

    /** The task's run() on the executor's thread, probed. */
    private static void run(FutureTask<String> task) throws Exception
    {
        // The lambda returns nothing, so submit() takes it as a Runnable; get() blocks main until
        // start, run and finish have all happened on the executor thread.
        EXECUTOR.submit(() -> fire(RUN_TRACER, new InvocationData(RUN, task, new Object[0], null), task)).get();
    }

    /**
     * Brackets work with the tracer's start and finish on the calling thread; a null work fires
     * the probe around nothing.
     */
    private static void fire(ASingleInstanceTracerFactoryHC tracer, InvocationData data, Runnable work)
    {
        tracer.ITracer_startTrace(0, data);
        if (work != null)
        {
            work.run();
        }
        tracer.ITracer_finishTrace(0, data);
    }
}
