/*
 * Checks the hot-property switches, the thread clamp, first-run correlation and the application
 * name against one AsyncHost shared by the whole class. After each test, restoreSettings sets the
 * clamp back to 1000, generic monitoring off and async monitoring on, and clears the application
 * name, so each test starts from those values. Correlated task runs are counted from the
 * root-parameter marker in the text of ended transactions. Metric counters build up across tests,
 * so the counter checks compare values read before and after each hand-over.
 */
package com.dorratra.field.spring.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.util.concurrent.ListenableFutureTask;

public class SpringAsyncRulesTest
{
    private static final String CLAMP = "introscope.agent.spring.thread.clamp";
    private static final String GENERIC = "introscope.agent.spring.generic.executor.monitoring";
    private static final String ASYNC = "introscope.agent.spring.async.monitoring.enabled";
    private static final String APPLICATION = "introscope.agent.spring.async.application.name";
    /**
     * Each task run that joins the request which handed it over prints this root-parameter text.
     */
    private static final String CORRELATED = "Root parameters: {Application Type=Spring-Async";

    /**
     * Static, so the executor and the service are set up once for every test in the class.
     */
    private static AsyncHost host;
    private final Agent agent = AsyncHost.agent;

    @BeforeClass
    public static void startService() throws Exception
    {
        host = new AsyncHost();
    }

    @After
    public void restoreSettings()
    {
        // 1000 is also the clamp value the switch test expects at its start.
        agent.changeHotProperty(CLAMP, "1000");
        agent.changeHotProperty(GENERIC, "false");
        agent.changeHotProperty(ASYNC, "true");
        System.clearProperty(APPLICATION);
    }

    private static void assertShutoff(boolean shutoff, ASingleInstanceTracerFactoryHC... tracers)
    {
        for (ASingleInstanceTracerFactoryHC tracer : tracers)
        {
            assertEquals(tracer.getClass().getSimpleName(), shutoff, tracer.ITracerFactory_isShutoff());
        }
    }

    private static int correlated(String ended)
    {
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of markers even when the text ends with one, and "" gives 0.
        return ended.split(Pattern.quote(CORRELATED), -1).length - 1;
    }

    @Test
    public void switchesAreHotPropertiesRegisteredOnce() throws Exception
    {
        // The Spring tracers: the two on the execute probe and the run tracer.
        ASingleInstanceTracerFactoryHC[] spring = { host.execute[0], host.execute[1], host.run };
        assertEquals(1000, SpringAsyncClampConfiguration.getThreadClampValue());
        assertShutoff(false, spring);
        // With the default settings the generic tracers are shut off while the Spring ones are on.
        assertShutoff(true, host.generic);

        agent.changeHotProperty(GENERIC, "true");
        assertShutoff(false, spring);
        assertShutoff(false, host.generic);

        // Turning async monitoring off shuts off the generic tracers too, even though generic
        // monitoring is still true.
        agent.changeHotProperty(ASYNC, "false");
        assertShutoff(true, spring);
        assertShutoff(true, host.generic);

        agent.changeHotProperty(CLAMP, "7");
        // A second service start reads the clamp of 7 set just before it and keeps the async
        // switch off.
        new SpringUtilityService().IAgentService_startService(agent, null);
        assertEquals(7, SpringAsyncClampConfiguration.getThreadClampValue());
        assertShutoff(true, spring);
        assertShutoff(true, host.generic);
    }

    @Test
    public void executeProbesRegisterTheTaskOnlyInsideATransaction() throws Exception
    {
        agent.changeHotProperty(GENERIC, "true");
        // Each row gives the tracers, the executor they wrap and the expected metric name;
        // {classname} turns the Spring executor into ThreadPoolTaskExecutor.
        Object[][] probes = { { host.execute, host.executor, "Spring|Executor|ThreadPoolTaskExecutor" },
            { host.generic, host.executor.getThreadPoolExecutor(), "Spring|Pool" } };
        for (Object[] probe : probes)
        {
            ASingleInstanceTracerFactoryHC[] tracers = (ASingleInstanceTracerFactoryHC[]) probe[0];
            String blamePoint = probe[2] + ":Responses Per Interval";
            // Counters are read before the hand-overs because earlier tests may already have
            // raised them.
            long scheduled = AsyncHost.count("Spring|Task Tracking|java.util.concurrent.FutureTask:Scheduled");
            long blamed = AsyncHost.count(blamePoint);

            // Outside a request no transaction ends, and neither the blame count nor the scheduled
            // count moves.
            assertEquals("", host.handOver(false, tracers, (Executor) probe[1], new FutureTask<String>(() -> "x")));
            assertEquals(blamed, AsyncHost.count(blamePoint));
            assertEquals(scheduled, AsyncHost.count("Spring|Task Tracking|java.util.concurrent.FutureTask:Scheduled"));

            String ended = host.handOver(true, tracers, (Executor) probe[1], new FutureTask<String>(() -> "x"));
            // The executor's node sits right under the request frontend and just before its
            // outgoing correlation ids.
            assertTrue(ended, ended.contains("  Frontends|Apps|Orders\n  " + probe[2] + "\n  Outgoing"));
            assertEquals(ended, 1, correlated(ended));
            assertEquals(blamed + 1, AsyncHost.count(blamePoint));
        }
    }

    @Test
    public void clampKeepsNoMoreTasksOnceClampPlusOneAreWaiting() throws Exception
    {
        String task = "Spring|Task Tracking|" + ListenableFutureTask.class.getName();
        // With clamp 2, tasks one to three are kept while waiting (clamp plus one) and the fourth
        // is refused.
        agent.changeHotProperty(CLAMP, "2");
        Runnable[] tasks = new Runnable[4];
        for (int i = 0; i < tasks.length; i++)
        {
            tasks[i] = new ListenableFutureTask<String>(() -> "x");
        }
        assertEquals(3, correlated(host.handOver(true, host.execute, host.executor, tasks)));
        // All four tasks count as scheduled, but only the three kept are processed.
        assertEquals(4, AsyncHost.count(task + ":Scheduled"));
        assertEquals(3, AsyncHost.count(task + ":Processed"));

        // the tasks run have given their places back, the one refused took none
        assertEquals(3, correlated(host.handOver(true, host.execute, host.executor, tasks[0], tasks[1], tasks[3])));
    }

    @Test
    public void taskIsCorrelatedOnlyAtItsFirstRun() throws Exception
    {
        FutureTask<String> task = new FutureTask<String>(() -> "x");
        assertEquals(1, correlated(host.handOver(true, host.execute, host.executor, task)));

        // The task has already run once, so firing its run probe again ends no transaction.
        AsyncHost.fire(AsyncHost.data(task, "run"), task, host.run);
        assertEquals("", agent.takeEndedTransactions());
    }

    @Test
    public void applicationNameComesFromTheProfile()
    {
        RunNameFormatter formatter = new RunNameFormatter(agent);
        InvocationData data = AsyncHost.data(new FutureTask<String>(() -> "x"), "run");
        Map<String, Object> none = new HashMap<String, Object>();
        host.run.IInvocationDataParameterCallback_addParameters(data, none);
        // With no application property set, {appname} becomes "Spring", and {classname} becomes
        // the simple class name; the run tracer adds no parameters to the empty map.
        assertEquals("Apps|Spring|FutureTask", formatter.INameFormatter_format("Apps|{appname}|{classname}", data));
        assertTrue(none.isEmpty());

        System.setProperty(APPLICATION, "Billing");
        assertEquals("Apps|Billing|FutureTask", formatter.INameFormatter_format("Apps|{appname}|{classname}", data));
        // A null or "application" value is replaced by the profile's Billing, while "Orders" is
        // kept as given.
        for (String given : new String[] { null, "application", "Orders" })
        {
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("Application Name", given);
            host.run.IInvocationDataParameterCallback_addParameters(data, parameters);
            assertEquals("Orders".equals(given) ? "Orders" : "Billing", parameters.get("Application Name"));
        }
    }
}
