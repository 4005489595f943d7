package com.dorratra.field.spring.boot;

import static com.dorratra.field.spring.boot.SpringBootApplicationNameTest.AGENT;
import static com.dorratra.field.spring.boot.SpringBootApplicationNameTest.PROBE;
import static com.dorratra.field.spring.boot.SpringBootApplicationNameTest.environment;
import static com.dorratra.field.spring.boot.SpringBootApplicationNameTest.fire;
import static com.dorratra.field.spring.boot.SpringBootApplicationNameTest.frontend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.core.env.StandardEnvironment;

import com.dorratra.util.properties.AttributeListing;

/** Runs in a JVM of its own (reuseForks=false): the cache starts empty. */
public class SpringBootCacheTest
{
    @Test
    public void derivesTheNameFromTheMainClassUntilThePropertyNamesIt()
    {
        SpringBootFilterTracer filter = new SpringBootFilterTracer(AGENT, new AttributeListing("Frontends|Apps|Web", null), PROBE, null);
        SpringApplicationCreationTracer creation = new SpringApplicationCreationTracer(AGENT, null, PROBE, null);
        SpringBootPropertyTracer property = new SpringBootPropertyTracer(AGENT, null, PROBE, null);

        // No main class and no property: "undefined" is no name; the frontend keeps the probe's name.
        SpringApplication first = new SpringApplication();
        first.setMainApplicationClass(null);
        fire(creation, first, null);
        assertEquals("undefined", SpringBootCache.analyzeApplicationName());
        assertNull(filter.setApplicationName());
        assertEquals("Frontends|Apps|Web", frontend(filter));

        // A later SpringApplication replaces the first; one profile is appended without separator.
        SpringApplication second = new SpringApplication();
        second.setMainApplicationClass(SpringBootCacheTest.class);
        fire(creation, second, null);
        StandardEnvironment unnamed = new StandardEnvironment();
        unnamed.setActiveProfiles("dev");
        fire(property, second, unnamed);
        assertEquals("SpringBootCacheTest-dev", filter.setApplicationName());

        // spring.application.name wins over the main class.
        fire(property, second, environment("orders"));
        assertEquals("orders", filter.setApplicationName());
    }
}
