/*
 * Drives the bean-detection tracer around registerBeanDefinition calls on a real Spring bean
 * factory, then runs the agent heartbeat and checks the logged Instrument lines and the
 * Spring|Bean Detection metrics. The other tests reach the helper's non-public addInstrumentation
 * by reflection. They check the error statuses it returns when dynamic instrumentation is off,
 * when the tracer type or method is wrong, when the status lookup fails and when another request
 * is in progress. Some tests replace System.out for a while, so tearDown restores it and clears
 * the switch property after each test.
 */
package com.dorratra.field.spring.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.DynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.util.properties.AttributeListing;

public class BeanDetectionTest
{
    /**
     * System property read as the dynamic instrumentation switch; the tests set it to true or
     * false and tearDown clears it, so a test that sets nothing sees it unset.
     */
    private static final String ENABLED = "introscope.agent.remoteagentdynamicinstrumentation.enabled";
    private final Agent agent = Agent.getInstance();
    /**
     * The stream in place when the test object was built, kept so capture and tearDown can put it
     * back.
     */
    private final PrintStream stdout = System.out;

    @After
    public void tearDown()
    {
        // Needed because capture does not restore the stream when its task throws, and the third
        // test replaces System.out with its own stream without restoring it.
        System.setOut(stdout);
        System.clearProperty(ENABLED);
    }

    private String capture(Runnable run)
    {
        // Swaps System.out for an autoflushing in-memory stream, runs the task and returns
        // everything it printed, for example the heartbeat's Instrument lines.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        run.run();
        System.setOut(stdout);
        return out.toString();
    }

    private void register(BeanDetectionTracer tracer, DefaultListableBeanFactory factory, String name, Class<?> type, Throwable thrown)
    {
        RootBeanDefinition definition = new RootBeanDefinition(type);
        // Builds the invocation as the agent would for a probe on the factory's
        // registerBeanDefinition, with the bean name and definition as parameters and the given
        // throwable as the call's outcome.
        InvocationData data = new InvocationData(new ProbeIdentification(factory.getClass().getName(), "registerBeanDefinition"), factory,
            new Object[] { name, definition }, thrown);
        tracer.ITracer_startTrace(0, data);
        // A failing registration is only simulated: the factory is left untouched and the tracer
        // learns of the failure from the data alone.
        if (thrown == null)
        {
            factory.registerBeanDefinition(name, definition);
        }
        // Finish uses the same slot 0 and data as start, so the tracer can pair the two calls.
        tracer.ITracer_finishTrace(0, data);
    }

    @Test
    public void registeredBeansAreInstrumentedOnTheHeartbeat() throws Exception
    {
        // Set before the service starts and the heartbeat runs, so the heartbeat finds dynamic
        // instrumentation allowed.
        System.setProperty(ENABLED, "true");
        new BeansRegistrationService().IAgentService_startService(agent, new HashMap<String, String>());
        BeanDetectionTracer tracer = new BeanDetectionTracer(agent, new AttributeListing(null, null), null, null);
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        register(tracer, factory, "orders", Orders.class, null);
        register(tracer, factory, "invoices", Invoices.class, null);
        // A Spring-internal bean name; the five expected Instrument lines all belong to orders and
        // invoices, so this registration adds none, which matches the expected Skipped Beans count
        // of 1.
        register(tracer, factory, "org.springframework.context.annotation.internalAutowiredAnnotationProcessor", Orders.class, null);
        // Registered with a throwable, so the factory never holds it; neither of the expected bean
        // counts of 2 includes it.
        register(tracer, factory, "failed", Invoices.class, new IllegalStateException("duplicate"));
        // Instrumentation happens on the heartbeat, not at registration, so the log is captured
        // while the heartbeat runs.
        String out = capture(agent::runHeartbeatNow);
        String prefix = "[INFO] [Agent] Instrument " + getClass().getName();
        // Full form of a line: class and method, the metric path holding the bean name, then the
        // tracer type.
        assertTrue(out, out.contains(prefix + "$Orders.place as Spring|Beans|orders|{classname}|{method} (tracer DynamicBlamePointTracer"));
        assertTrue(out, out.contains(prefix + "$Orders.count as Spring|Beans|orders|{classname}|{method}"));
        assertTrue(out, out.contains(prefix + "$Invoices.send as Spring|Beans|invoices|{classname}|{method}"));
        // Only Object's own methods are skipped, not a method whose name holds one of their names.
        assertTrue(out, out.contains(prefix + "$Orders.notifyCustomer as "));
        assertTrue(out, out.contains(prefix + "$Orders.hashCodeOfLabel as "));
        assertFalse(out, out.contains("$Orders.hashCode as ") || out.contains("$Orders.getClass as "));
        // Splitting on the marker yields one piece more than it has occurrences, so this counts
        // exactly five lines: four Orders methods plus Invoices.send.
        assertEquals(out, 5, out.split("Instrument ").length - 1);
        String metrics = agent.metricsReport();
        assertTrue(metrics, metrics.contains("Spring|Bean Detection:Beans To Instrument = 2\n"));
        assertTrue(metrics, metrics.contains("Spring|Bean Detection:Instrumented Bean Methods = 5\n"));
        assertTrue(metrics, metrics.contains("Spring|Bean Detection:Instrumented Beans = 2\n"));
        assertTrue(metrics, metrics.contains("Spring|Bean Detection:Skipped Beans = 1\n"));
        // Monitored Beans is kept per factory, under a name built from the factory's
        // Class.toString().
        assertTrue(metrics, metrics.contains("Spring|Bean Detection|" + factory.getClass() + ":Monitored Beans = 2\n"));

        // Dynamic instrumentation off in the profile: nothing is instrumented, the error is logged.
        System.setProperty(ENABLED, "false");
        // Registered after the switch turns off, so the next heartbeat has a new bean to handle
        // but instruments nothing.
        register(tracer, factory, "later", Invoices.class, null);
        out = capture(agent::runHeartbeatNow);
        // The exact comparison proves no Instrument line was printed; the method count below stays
        // at 5.
        assertEquals("[INFO] [Agent] Instrumentation error 100\n", out);
        assertTrue(agent.metricsReport().contains("Spring|Bean Detection:Instrumented Bean Methods = 5\n"));
    }

    @Test
    public void helperRecoversFromAFailedStatusLookup() throws Exception
    {
        System.setProperty(ENABLED, "true");
        // No status: the lookup throws.
        final Integer[] status = { null };
        // Transformer whose status lookup returns whatever the array holds, ignoring the wait
        // flag.
        final DynamicInstrumentationTransformer transformer = new DynamicInstrumentationTransformer(agent)
        {
            public int getDynamicInstrumentationStatusCode(boolean wait)
            {
                return status[0];
            }
        };
        final TransformerAdministrator administrator = new TransformerAdministrator(agent)
        {
            public IDynamicInstrumentationTransformer getDynamicInstrumentationTransformer()
            {
                return transformer;
            }
        };
        // A new Agent whose administrator hands out the stub transformer, so the helper's status
        // lookup reaches the array.
        IntelligentInstrumentationHelper helper = new IntelligentInstrumentationHelper(new Agent()
        {
            public TransformerAdministrator IAgent_getTransformerAdministrator()
            {
                return administrator;
            }
        });
        String blame = "DynamicBlamePointTracer";
        try
        {
            request(helper, "place", blame);
            // Reached only if the request returned instead of throwing.
            fail();
        }
        catch (InvocationTargetException e)
        {
            // Reflection wraps the exception thrown inside addInstrumentation, so its cause is
            // checked.
            assertTrue(e.getCause() instanceof NullPointerException);
        }
        // The failed lookup left no depth behind: the transformer is asked again.
        status[0] = 0x100;
        // With a status available the same request now returns error 115 instead of throwing.
        assertEquals("Instrumentation error 115: Agent is busy", request(helper, "place", blame));
    }

    private static String request(IntelligentInstrumentationHelper helper, String method, String tracerType) throws Exception
    {
        // addInstrumentation is not public, so it is found by its eight-parameter signature and
        // made accessible; exceptions it throws come wrapped in InvocationTargetException.
        Method add = IntelligentInstrumentationHelper.class.getDeclaredMethod("addInstrumentation", String.class, String.class,
            String.class, String.class, String.class, String.class, String.class, int.class);
        add.setAccessible(true);
        // Arguments: method name, the Orders class name, two nulls, metric template Test|{method},
        // tracer type, Test and 0; only the error status string is returned.
        return ((InstrumentationInfoResult) add.invoke(helper, method, Orders.class.getName(), null, null, "Test|{method}",
            tracerType, "Test", 0)).getErrorStatus();
    }

    @Test
    public void helperReportsDisabledBusyUnknownTracerTypeAndUnknownMethod() throws Exception
    {
        // Uses the shared agent; the switch is unset here, as tearDown clears it after every test.
        final IntelligentInstrumentationHelper helper = new IntelligentInstrumentationHelper(agent);
        String blame = "DynamicBlamePointTracer";
        assertEquals("Instrumentation error 112: Agent dynamic instrumentation property is not set or is set to false",
            request(helper, "place", blame));
        // The permanent variant reports error 100 while the switch is off.
        assertEquals("Instrumentation error 100", helper.addPermanentInstrumentation("place", Orders.class.getName(), "T", "G").getErrorStatus());
        System.setProperty(ENABLED, "true");
        // DynamicBlamePointTracer is accepted as tracer type in these tests, while
        // BlamePointTracer is rejected.
        assertEquals("Instrumentation error 114: Tracer Type parameter is not valid", request(helper, "place", "BlamePointTracer"));
        // Orders has no method ship, so the lookup fails with a NoSuchMethodException whose text
        // follows the error code.
        assertTrue(request(helper, "ship", blame).startsWith("Instrumentation error 108: java.lang.NoSuchMethodException"));

        // A request from another thread while the agent serves one finds it busy.
        final String[] other = new String[1];
        // A stream that forwards to the original but, on the first printed line holding
        // "Instrument ", runs a second request on another thread and waits for it, so that request
        // arrives while the first is still in progress.
        System.setOut(new PrintStream(stdout, true)
        {
            public void println(Object line)
            {
                if (other[0] == null && String.valueOf(line).contains("Instrument "))
                {
                    // Set before the thread starts so later or nested Instrument lines start no
                    // further thread, and so a thread that never answers leaves this value to fail
                    // the assertion.
                    other[0] = "no answer";
                    Thread thread = new Thread(() -> other[0] = call(helper, blame));
                    thread.start();
                    // Blocks the first request inside println until the other thread finishes or
                    // five seconds pass.
                    join(thread);
                }
                super.println(line);
            }
        });
        assertEquals("Instrumentation succeeded", request(helper, "place", blame));
        assertEquals("Instrumentation error 115: Agent is busy", other[0]);
        // The busy check left no depth behind: this thread's next request is served.
        assertEquals("Instrumentation succeeded", request(helper, "count", blame));
    }

    /**
     * Turns checked exceptions into text so the lambda in the busy test can store the outcome.
     */
    private static String call(IntelligentInstrumentationHelper helper, String tracerType)
    {
        try
        {
            return request(helper, "count", tracerType);
        }
        catch (Exception e)
        {
            return e.toString();
        }
    }

    /**
     * Waits at most five seconds so a stuck request cannot hang the test; an interrupt is set
     * again on the thread.
     */
    private static void join(Thread thread)
    {
        try
        {
            thread.join(5000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Public static nested classes, so their log names read BeanDetectionTest$Orders as the
     * expected lines require; notifyCustomer and hashCodeOfLabel have names starting with those of
     * Object methods.
     */
    public static class Orders
    {
        public void place(String item)
        {
        }

        public int count()
        {
            return 0;
        }

        public void notifyCustomer(String message)
        {
        }

        public int hashCodeOfLabel(String label)
        {
            return label.hashCode();
        }
    }

    /**
     * Bean class with a single method, giving one Instrument line for invoices.
     */
    public static class Invoices
    {
        public void send(String order)
        {
        }
    }
}
