/*
 * Checks that the task tracers link an async task's run() to the transaction that submitted it.
 * execute fires the registering tracer around the backend tracer on the caller's thread, and run
 * fires the run tracer on a new thread with the task's own run() as its work. The arrival,
 * departure and backend response counters are read before and after each step, because the shared
 * Agent keeps metrics across tests.
 */
package com.dorratra.field.spring.async;

import static com.dorratra.field.spring.Host.*;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.springframework.core.task.SimpleAsyncTaskExecutor;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class TaskTracersTest
{
    private static final ProbeIdentification EXECUTE = new ProbeIdentification("org.springframework.core.task.SimpleAsyncTaskExecutor", "execute");
    private static final ProbeIdentification RUN = new ProbeIdentification("java.util.concurrent.FutureTask", "run");
    private static final String ARRIVAL = "Spring Supportability|Task Tracking:arrival";
    private static final String DEPARTURE = "Spring Supportability|Task Tracking:departure";
    private static final String BACKEND = "Backends|Spring Async|Executor";

    /**
     * Both the register and backend tracers probe execute, and execute fires register around
     * backend with the same data.
     */
    private final TaskExecuterInvocationTracer register = new TaskExecuterInvocationTracer(AGENT, NO_SETTINGS, EXECUTE, null);
    private final TaskExecutorBackendTracer backend = new TaskExecutorBackendTracer(AGENT, new AttributeListing(BACKEND, null), EXECUTE, null);
    private final RunBlamePointTracer run = new RunBlamePointTracer(AGENT, new AttributeListing("Frontends|Apps|Spring Async|Tasks", null), RUN, null);
    private final SimpleAsyncTaskExecutor executor = new SimpleAsyncTaskExecutor();

    private void execute(FutureTask<String> task) throws Exception
    {
        InvocationData data = hit(EXECUTE, executor, task);
        fire(register, data, () -> fire(backend, data, null));
    }

    /** The task's run() on another thread; what that printed. */
    private String run(FutureTask<String> task) throws Exception
    {
        // task::run is the work, so the FutureTask actually executes inside the traced run. The
        // output is captured across the join.
        return printed(() -> onThread(() -> fire(run, hit(RUN, task), task::run)));
    }

    @Test
    public void correlatesTheTasksRunWithItsSubmitter() throws Exception
    {
        long arrivals = metric(ARRIVAL);
        long departures = metric(DEPARTURE);
        FutureTask<String> task = new FutureTask<String>(() -> "confirmed");
        // Submitted inside a transaction, so the backend call and an outgoing correlation id are
        // recorded.
        String submitted = printed(() -> inTransaction(() -> execute(task)));
        assertThat(submitted, containsString("  " + BACKEND + "\n"));
        // WorkHolder keeps a WorkStore for the task; its id must be the one printed as outgoing.
        String id = WorkHolder.viewWorkItem(task).getCorrelationId();
        assertThat(submitted, containsString("  Outgoing correlation ids: [" + id + "]\n"));

        // The run's frontend names the runnable's class as a root parameter and carries the
        // submitter's id as incoming.
        assertThat(run(task), containsString("  Frontends|Apps|Spring Async|Tasks\n"
            + "  Root parameters: {Transaction Provider=Runnable class java.util.concurrent.FutureTask}\n"
            + "  Incoming correlation ids: [" + id + "]\n"));
        assertEquals("confirmed", task.get());
        // Looked up once: a second run() is not correlated again.
        assertEquals("", run(task));
        // One arrival and one departure for the whole test, even though run() was traced twice.
        assertEquals(arrivals + 1, metric(ARRIVAL));
        assertEquals(departures + 1, metric(DEPARTURE));
    }

    @Test
    public void tracksNothingOutsideATransaction() throws Exception
    {
        long arrivals = metric(ARRIVAL);
        long backends = metric(BACKEND + ":Responses Per Interval");
        FutureTask<String> task = new FutureTask<String>(() -> "early");
        // Executed without any enclosing transaction: nothing is printed and neither counter
        // moves.
        assertEquals("", printed(() -> execute(task)));
        assertEquals("", run(task));
        assertEquals(arrivals, metric(ARRIVAL));
        assertEquals(backends, metric(BACKEND + ":Responses Per Interval"));
    }
}
