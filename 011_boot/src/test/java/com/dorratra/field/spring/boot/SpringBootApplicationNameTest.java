/*
 * Tests that the filter tracer is shut off with no name until the creation tracer has seen a
 * SpringApplication. After that, it names frontends after the main class's simple name. Once the
 * property tracer sees an environment, the name becomes spring.application.name joined to the
 * active profiles with hyphens. The static fire(), environment() and frontend() helpers are also
 * used by the other Spring Boot tests in this package. The steps depend on their order, since
 * every tracer reads and writes the same cached name.
 */
package com.dorratra.field.spring.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;

import com.dorratra.introscope.agent.Agent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.properties.AttributeListing;

/** Runs in a JVM of its own (reuseForks=false): the cache starts empty. */
public class SpringBootApplicationNameTest
{
    static final Agent AGENT = Agent.getInstance();
    /**
     * A single probe identity serves every tracer in these tests.
     */
    static final ProbeIdentification PROBE = new ProbeIdentification("org.springframework.boot.SpringApplication", "run");

    /**
     * Fires start and finish back to back with the given probed instance and one argument, which
     * may be null.
     */
    static void fire(ASingleInstanceTracerFactoryHC tracer, Object probed, Object param0)
    {
        InvocationData data = new InvocationData(PROBE, probed, new Object[] { param0 }, null);
        tracer.ITracer_startTrace(0, data);
        tracer.ITracer_finishTrace(0, data);
    }

    static StandardEnvironment environment(String name, String... profiles)
    {
        StandardEnvironment environment = new StandardEnvironment();
        // addFirst lets this source's name override any system property of the same key.
        environment.getPropertySources().addFirst(new MapPropertySource("app",
            Collections.<String, Object>singletonMap("spring.application.name", name)));
        environment.setActiveProfiles(profiles);
        return environment;
    }

    /** The frontend name of one request through the filter tracer. */
    static String frontend(SpringBootFilterTracer filter)
    {
        AGENT.takeEndedTransactions();
        fire(filter, null, new MockHttpServletRequest("GET", "/orders"));
        // The second line of the ended transaction text, trimmed, is the frontend's name.
        return AGENT.takeEndedTransactions().split("\n")[1].trim();
    }

    @Test
    public void namesTheFrontendAfterTheSpringBootApplication()
    {
        SpringBootFilterTracer filter = new SpringBootFilterTracer(AGENT, new AttributeListing("Frontends|Apps|Web", null), PROBE, null);
        // No SpringApplication has been seen yet in this JVM, so the filter is off.
        assertTrue(filter.ITracerFactory_isShutoff());
        assertNull(filter.setApplicationName());

        SpringApplication application = new SpringApplication(getClass());
        // Set explicitly because the class Spring deduces from the stack depends on the test
        // runner.
        application.setMainApplicationClass(getClass());
        fire(new SpringApplicationCreationTracer(AGENT, null, PROBE, null), application, new Class<?>[] { getClass() });
        assertFalse(filter.ITracerFactory_isShutoff());
        // The name is the main class's simple name.
        assertEquals("Frontends|Apps|SpringBootApplicationNameTest", frontend(filter));

        SpringBootPropertyTracer property = new SpringBootPropertyTracer(AGENT, null, PROBE, null);
        fire(property, application, environment("orders", "dev", "eu"));
        // The property tracer publishes the monitoring version as a metric.
        assertTrue(AGENT.metricsReport().contains(
            "Spring Supportability:Spring Boot Monitoring Version = " + SpringBootCache.SPRINGBOOTPACKAGEVERSION + "\n"));
        // The name and then each profile, joined with hyphens.
        assertEquals("Frontends|Apps|orders-dev-eu", frontend(filter));
        fire(property, application, environment("orders"));
        assertEquals("Frontends|Apps|orders", frontend(filter));
    }
}
