/*
 * Tests how the property tracer updates the cached application name from whatever each argument
 * offers. A name with profiles replaces both, and profiles alone replace only the suffix. A
 * resolver with no profile support gives its name, prints an error line and keeps the old suffix,
 * while null changes nothing. Standard output is redirected around the failing call so that the
 * error line can be checked.
 */
package com.dorratra.field.spring.boot;

import static com.dorratra.field.spring.boot.SpringBootApplicationNameTest.AGENT;
import static com.dorratra.field.spring.boot.SpringBootApplicationNameTest.PROBE;
import static com.dorratra.field.spring.boot.SpringBootApplicationNameTest.environment;
import static com.dorratra.field.spring.boot.SpringBootApplicationNameTest.fire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.springframework.core.env.PropertySourcesPropertyResolver;
import org.springframework.core.env.StandardEnvironment;

public class SpringBootPropertyTracerTest
{
    @Test
    public void keepsWhatTheEnvironmentDoesNotTell()
    {
        // The probed instance is null throughout: the tracer reads only the argument.
        SpringBootPropertyTracer property = new SpringBootPropertyTracer(AGENT, null, PROBE, null);
        fire(property, null, environment("orders", "eu"));
        assertEquals("orders-eu", SpringBootCache.analyzeApplicationName());

        // Without spring.application.name the cached name stays; the profiles are replaced.
        StandardEnvironment unnamed = new StandardEnvironment();
        unnamed.setActiveProfiles("dev");
        // The name "orders" is kept and the profile suffix becomes "-dev".
        fire(property, null, unnamed);
        assertEquals("orders-dev", SpringBootCache.analyzeApplicationName());

        // A property resolver has no active profiles: the name is taken, the failure reported and
        // the earlier suffix kept.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The stream is redirected before the call so that the tracer's error line lands in the
        // buffer.
        System.setOut(new PrintStream(out, true));
        try
        {
            // PropertySourcesPropertyResolver resolves properties but is not an Environment, so it
            // offers no active profiles.
            fire(property, null, new PropertySourcesPropertyResolver(environment("billing").getPropertySources()));
        }
        finally
        {
            // Restored in finally, so later output goes to the console even if fire() throws.
            System.setOut(stdout);
        }
        // The captured output doubles as the failure message, which shows what was printed
        // instead.
        assertTrue(out.toString(), out.toString().contains("[ERROR] [SpringBoot] Error executing SpringBootPropertyTracer"));
        assertEquals("billing-dev", SpringBootCache.analyzeApplicationName());

        // No environment: nothing changes.
        fire(property, null, null);
        assertEquals("billing-dev", SpringBootCache.analyzeApplicationName());
    }
}
