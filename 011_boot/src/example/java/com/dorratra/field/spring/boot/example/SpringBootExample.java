/*
 * Walks the Spring Boot application-name tracing through five requests against a mock filter
 * chain. The first comes before any SpringApplication exists, the next after one is made on a
 * thread without main, and the third after one is made in main with this class as source. The last
 * two follow setEnvironment calls, one with a name plus profiles and one with a name alone.
 * created() fires the creation tracer after the constructor, setEnvironment() fires the property
 * tracer around the real call, and request() asks the filter tracer whether it is shut off and
 * which name it has before firing it. The filter's name comes from what the other two tracers have
 * recorded.
 */
package com.dorratra.field.spring.boot.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.FutureTask;

import org.springframework.boot.SpringApplication;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.dorratra.field.spring.boot.SpringApplicationCreationTracer;
import com.dorratra.field.spring.boot.SpringBootFilterTracer;
import com.dorratra.field.spring.boot.SpringBootPropertyTracer;
import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Does the agent's part for the Spring Boot application name: creates the creation, property and
 * filter tracers with their probe settings, fires them around the application's own calls (a tracer
 * that is shut off is skipped) and prints the transactions and metrics.
 */
public class SpringBootExample
{
    private static final Agent AGENT = Agent.getInstance();
    /**
     * "<init>" is the JVM's name for a constructor.
     */
    private static final ProbeIdentification CREATE = new ProbeIdentification("org.springframework.boot.SpringApplication", "<init>");
    private static final ProbeIdentification SET_ENVIRONMENT = new ProbeIdentification("org.springframework.boot.SpringApplication", "setEnvironment");
    private static final ProbeIdentification DO_FILTER = new ProbeIdentification("javax.servlet.FilterChain", "doFilter");

    private static final SpringApplicationCreationTracer CREATION = new SpringApplicationCreationTracer(AGENT, new AttributeListing(null, null), CREATE, null);
    private static final SpringBootPropertyTracer PROPERTY = new SpringBootPropertyTracer(AGENT, new AttributeListing(null, null), SET_ENVIRONMENT, null);
    private static final SpringBootFilterTracer FILTER = new SpringBootFilterTracer(AGENT, new AttributeListing("Frontends|Apps|Web", null), DO_FILTER, null);

    public static void main(String[] args) throws Exception
    {
        // No SpringApplication has been traced yet; the tests show that this leaves the filter
        // tracer shut off with no name.
        request("/orders/list");

        // Made on a thread with no main method on its stack: Spring finds no main application class.
        FutureTask<SpringApplication> made = new FutureTask<SpringApplication>(() -> new SpringApplication());
        new Thread(made).start();
        // No primary sources are passed, so the varargs array is empty.
        created(made.get());
        request("/orders/list");

        // Made in main: Spring finds this class as the main application class.
        SpringApplication application = new SpringApplication(SpringBootExample.class);
        // Passes the same source class the constructor got, as the probe would see it.
        created(application, SpringBootExample.class);
        request("/orders/list");

        // The tests show a name with profiles becoming "orders-dev-eu".
        setEnvironment(application, environment("orders", "dev", "eu"));
        request("/orders/list");

        // No profiles replaces the earlier ones, leaving the name alone, "orders".
        setEnvironment(application, environment("orders"));
        request("/orders/list");

        System.out.print("Metrics:\n" + AGENT.metricsReport());
    }

    private static StandardEnvironment environment(String name, String... profiles)
    {
        StandardEnvironment environment = new StandardEnvironment();
        // addFirst puts this source ahead of the system-property and environment sources, so its
        // spring.application.name wins.
        environment.getPropertySources().addFirst(new MapPropertySource("application.properties",
            Collections.<String, Object>singletonMap("spring.application.name", name)));
        // With no profiles given, the active profiles become empty.
        environment.setActiveProfiles(profiles);
        return environment;
    }

    private static void setEnvironment(SpringApplication application, StandardEnvironment environment)
    {
        System.out.println("Environment: spring.application.name=" + environment.getProperty("spring.application.name")
            + ", active profiles " + Arrays.toString(environment.getActiveProfiles()));
        InvocationData data = new InvocationData(SET_ENVIRONMENT, application, new Object[] { environment }, null);
        PROPERTY.ITracer_startTrace(0, data);
        application.setEnvironment(environment);
        PROPERTY.ITracer_finishTrace(0, data);
    }

    private static void request(String uri) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        // Read once, so start and finish are either both fired or both skipped, even if the state
        // changes during the request.
        boolean shutoff = FILTER.ITracerFactory_isShutoff();
        // setApplicationName() returns the name the filter tracer would use, or null when none is
        // known.
        System.out.println("Request " + uri + ": filter tracer " + (shutoff ? "shut off" : "on") + ", application name " + FILTER.setApplicationName());
        InvocationData data = new InvocationData(DO_FILTER, chain, new Object[] { request, response }, null);
        if (!shutoff)
        {
            FILTER.ITracer_startTrace(0, data);
        }
        // The real chain runs between start and finish, so the trace spans the request.
        chain.doFilter(request, response);
        if (!shutoff)
        {
            FILTER.ITracer_finishTrace(0, data);
        }
    }

    /** The constructor has returned: the probe's finish sees the new SpringApplication. */
    private static void created(SpringApplication application, Class<?>... primarySources)
    {
        // The whole array is one argument, matching the constructor's single varargs parameter.
        InvocationData data = new InvocationData(CREATE, application, new Object[] { primarySources }, null);
        // Start and finish are fired back to back because the instance is already built when the
        // constructor probe finishes.
        CREATION.ITracer_startTrace(0, data);
        CREATION.ITracer_finishTrace(0, data);
        // This is null for the application made off the main thread.
        Class<?> main = application.getMainApplicationClass();
        System.out.println("SpringApplication created, main class " + (main == null ? null : main.getName()));
    }
}
