/*
 * Static helpers that the tests import: building probe hits, firing a tracer around work, opening
 * a plain frontend transaction, running work on a new thread, capturing standard output, and
 * reading one metric. Every test uses the single Agent, so metrics accumulate across tests, and
 * tests compare values read before and after the step under test.
 */
package com.dorratra.field.spring;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;

/** The host's part in the tests: probe hits, other threads, metrics and what is printed. */
public final class Host
{
    public static final Agent AGENT = Agent.getInstance();
    public static final AttributeListing NO_SETTINGS = new AttributeListing(null, null);

    /**
     * Like Runnable, but it may throw checked exceptions, so test lambdas can call fire and
     * printed directly.
     */
    public interface Work
    {
        void run() throws Exception;
    }

    /**
     * The parameters are varargs. A lone null argument must be cast to Object to become a
     * one-element array rather than a null array.
     */
    public static InvocationData hit(ProbeIdentification probe, Object object, Object... parameters)
    {
        return new InvocationData(probe, object, parameters, null);
    }

    public static void fire(ASingleInstanceTracerFactoryHC tracer, InvocationData data, Work work) throws Exception
    {
        tracer.ITracer_startTrace(0, data);
        if (work != null)
        {
            work.run();
        }
        tracer.ITracer_finishTrace(0, data);
    }

    /** The work inside a plain frontend's transaction on this thread. */
    public static void inTransaction(Work work) throws Exception
    {
        ProbeIdentification probe = new ProbeIdentification("com.acme.OrderController", "place");
        // A fixed probe and the name "Frontends|Apps|Orders" give the work an open transaction,
        // which the outbound and task tracers need before they record anything.
        fire(new FrontendTracer(AGENT, new AttributeListing("Frontends|Apps|Orders", null), probe, null), hit(probe, null), work);
    }

    public static void onThread(Work work) throws Exception
    {
        // Runnable cannot throw checked exceptions, so any exception from the work is wrapped in
        // IllegalStateException on the new thread.
        Thread thread = new Thread(() ->
        {
            try
            {
                work.run();
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        // join ensures that everything the thread prints is written before printed restores
        // System.out.
        thread.join();
    }

    /** What the work printed on standard output (feedback lines and ended transactions). */
    public static String printed(Work work) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer; the finally block restores the real
        // stream even if the work throws.
        System.setOut(new PrintStream(buffer, true));
        try
        {
            work.run();
        }
        finally
        {
            System.setOut(out);
        }
        return buffer.toString();
    }

    public static long metric(String name)
    {
        // Report lines have the form "name = value". For "X:arrival = 3", the value starts at name
        // length + 3. An absent name returns 0, so a counter that has never been reported compares
        // as zero.
        for (String line : AGENT.metricsReport().split("\n"))
        {
            if (line.startsWith(name + " = "))
            {
                return Long.parseLong(line.substring(name.length() + 3));
            }
        }
        return 0;
    }
}
