/*
 * Tests that a FutureTask registered by the execute tracer inside a request transaction is later
 * traced, on another thread, as a Spring-Async frontend. That frontend is named from the
 * application-name property and carries the submitter's correlation id. submit() and run() fire
 * the three tracers in the order the probes would. Both read their results from the agent's
 * ended-transaction text, and metric() parses one value out of the metrics report. tearDown clears
 * the property, so each test starts without it.
 */
package com.dorratra.field.spring.async;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.springframework.core.task.SimpleAsyncTaskExecutor;

import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;

public class SpringAsyncTest
{
    private static final Agent AGENT = Agent.getInstance();
    private static final String APPLICATION_NAME = "introscope.agent.spring.async.application.name";
    private static final ProbeIdentification CONFIRM = new ProbeIdentification("com.acme.OrderController", "confirm");
    private static final ProbeIdentification EXECUTE = new ProbeIdentification("org.springframework.core.task.SimpleAsyncTaskExecutor", "execute");
    private static final ProbeIdentification RUN = new ProbeIdentification("java.util.concurrent.FutureTask", "run");
    /**
     * The base name of the task-tracking counters: ":arrival" grows on registration and
     * ":departure" on the traced run, as the tests assert.
     */
    private static final String TRACKING = "Agent Stats|Sustainability|Spring Supportability|Task Tracking|java.util.concurrent.FutureTask";

    /**
     * JUnit makes a new instance for each test, so each test gets fresh tracers; the agent is one
     * shared instance.
     */
    private final FrontendTracer request = new FrontendTracer(AGENT, new AttributeListing("Frontends|Apps|OrderController", null), CONFIRM, null);
    private final TaskExecuterInvocationTracer register = new TaskExecuterInvocationTracer(AGENT, new AttributeListing(null, null), EXECUTE, null);
    private final RunBlamePointTracer run = new RunBlamePointTracer(AGENT,
        new AttributeListing("Frontends|Apps|{appname}|Tasks|{classname}", RunNameFormatter.class.getName()), RUN, null);

    @After
    public void tearDown()
    {
        System.clearProperty(APPLICATION_NAME);
    }

    /** execute(task) inside a request's transaction; the submitter's correlation id. */
    private String submit(FutureTask<String> task)
    {
        // Drains earlier transactions so that the text read at the end holds only this request.
        AGENT.takeEndedTransactions();
        InvocationData confirm = new InvocationData(CONFIRM, null, new Object[0], null);
        InvocationData execute = new InvocationData(EXECUTE, new SimpleAsyncTaskExecutor(), new Object[] { task }, null);
        request.ITracer_startTrace(0, confirm);
        register.ITracer_startTrace(0, execute);
        register.ITracer_finishTrace(0, execute);
        request.ITracer_finishTrace(0, confirm);
        // (?s) lets . span newlines, so the whole text is replaced by the bracket content. For
        // example, "...Outgoing correlation ids: [abc]\n..." gives "abc". If no such line exists,
        // the text comes back unchanged.
        return AGENT.takeEndedTransactions().replaceAll("(?s).*Outgoing correlation ids: \\[(.*?)\\].*", "$1");
    }

    /** The task's run() on another thread; the transactions that ended. */
    private String run(FutureTask<String> task) throws InterruptedException
    {
        InvocationData data = new InvocationData(RUN, task, new Object[0], null);
        // A separate thread makes the run happen off the submitting thread; join() waits for it
        // before the ended transactions are read.
        Thread thread = new Thread(() ->
        {
            run.ITracer_startTrace(0, data);
            task.run();
            run.ITracer_finishTrace(0, data);
        });
        thread.start();
        thread.join();
        return AGENT.takeEndedTransactions();
    }

    /**
     * Finds "name = value" on a line of its own and returns 0 when the metric is absent. The
     * leading "\n" lets a first-line metric match, and the value starts 4 characters past the name
     * (the "\n" plus " = "). For the report "\nA = 5\n", at is 0, the substring runs from 5 to 6
     * and the result is 5.
     */
    private static long metric(String name)
    {
        String report = "\n" + AGENT.metricsReport();
        int at = report.indexOf("\n" + name + " = ");
        return at < 0 ? 0 : Long.parseLong(report.substring(at + name.length() + 4, report.indexOf('\n', at + 1)));
    }

    @Test
    public void runsTheRegisteredTaskAsACorrelatedSpringAsyncFrontend() throws Exception
    {
        // With the property set, the {appname} segment and the "Application Name" parameter become
        // "Orders".
        System.setProperty(APPLICATION_NAME, "Orders");
        // The agent's counters outlive earlier tests, so the assertions compare against these
        // baselines rather than absolute values.
        long arrivals = metric(TRACKING + ":arrival");
        long departures = metric(TRACKING + ":departure");
        FutureTask<String> task = new FutureTask<String>(() -> "confirmed");
        String submitter = submit(task);
        // Registration alone raises the arrival count, before the task has run.
        assertEquals(arrivals + 1, metric(TRACKING + ":arrival"));

        // {classname} becomes the simple class name FutureTask, and the incoming id must equal the
        // submitter's outgoing id.
        assertThat(run(task), containsString("  Frontends|Apps|Orders|Tasks|FutureTask {Application Name=Orders}\n"
            + "  Root parameters: {Application Type=Spring-Async, Transaction Provider=Runnable class java.util.concurrent.FutureTask}\n"
            + "  Incoming correlation ids: [" + submitter + "]\n"));
        assertEquals("confirmed", task.get());
        assertEquals(departures + 1, metric(TRACKING + ":departure"));
    }

    @Test
    public void defaultsTheApplicationAndCorrelatesARegistrationOnce() throws Exception
    {
        // tearDown has cleared the property, so this test runs with no application name.
        long departures = metric(TRACKING + ":departure");
        FutureTask<String> task = new FutureTask<String>(() -> "confirmed");
        submit(task);
        // Without the profile property: "Spring", and no "Application Name" parameter.
        assertThat(run(task), containsString("  Frontends|Apps|Spring|Tasks|FutureTask\n  Root parameters: {Application Type=Spring-Async, "));
        // A second run of the same task ends no transaction, and the departure count below has
        // grown by one only.
        assertEquals("", run(task));
        assertEquals(departures + 1, metric(TRACKING + ":departure"));
    }
}
