/*
 * Checks the whole path once: a new AsyncHost with the application name Billing hands one
 * FutureTask over inside a request, and the test checks that the request's outgoing correlation id
 * is the task transaction's incoming id, that the task ran, and that the scheduled, processed and
 * response counters each stand at 1.
 */
package com.dorratra.field.spring.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class SpringAsyncTaskTest
{
    @Test
    public void taskRunByTheExecutorContinuesTheRequestThatHandedItOver() throws Exception
    {
        // Set before the host is built, so the run tracer names the task's frontend under Billing.
        System.setProperty("introscope.agent.spring.async.application.name", "Billing");
        AsyncHost host = new AsyncHost();
        FutureTask<String> task = new FutureTask<String>(() -> "invoiced");

        String ended = host.handOver(true, host.execute, host.executor, task);

        // Group 1 captures the Agent:<digits> id, which must then appear as the incoming id of the
        // task's transaction.
        Matcher request = Pattern.compile("on thread main\n  Frontends\\|Apps\\|Orders\n  Spring\\|Executor\\|ThreadPoolTaskExecutor\n"
            + "  Outgoing correlation ids: \\[(Agent:\\d+)\\]\n").matcher(ended);
        assertTrue(ended, request.find());
        assertTrue(ended, ended.contains("\n  Frontends|Apps|Billing|FutureTask {Application Name=Billing}\n"
            + "  Root parameters: {Application Type=Spring-Async, Transaction Provider=Runnable class java.util.concurrent.FutureTask}\n"
            + "  Incoming correlation ids: [" + request.group(1) + "]\n"));
        assertEquals("invoiced", task.get());
        assertEquals(1, AsyncHost.count("Spring|Task Tracking|java.util.concurrent.FutureTask:Scheduled"));
        assertEquals(1, AsyncHost.count("Spring|Task Tracking|java.util.concurrent.FutureTask:Processed"));
        assertEquals(1, AsyncHost.count("Frontends|Apps|Billing|FutureTask:Responses Per Interval"));
    }
}
