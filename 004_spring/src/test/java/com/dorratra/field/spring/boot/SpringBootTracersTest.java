/*
 * Checks how the Spring Boot filter tracer names a request's frontend. Until an application has
 * been recorded, the servlet context name is used. After the creation tracer records a
 * SpringApplication, the simple name of the application's main class is used. The listing's
 * template is used whenever that lookup fails. SpringBootCache.springApplication is static, so
 * setUp clears it, and the fallback tests set it directly.
 */
package com.dorratra.field.spring.boot;

import static com.dorratra.field.spring.Host.*;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;

import org.junit.Before;
import org.junit.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class SpringBootTracersTest
{
    private static final ProbeIdentification FILTER = new ProbeIdentification("org.springframework.web.filter.OncePerRequestFilter", "doFilter");
    private static final ProbeIdentification CREATE = new ProbeIdentification("org.springframework.boot.SpringApplication", "<init>");

    private final MockServletContext context = new MockServletContext();
    private final SpringBootFilterTracer filter = new SpringBootFilterTracer(AGENT, new AttributeListing("Frontends|Apps|Boot|URLs|Default", null), FILTER, null);

    @Before
    public void setUp()
    {
        context.setServletContextName("orders-web");
        // The cached application is static and would otherwise carry over from an earlier test.
        SpringBootCache.springApplication = null;
    }

    private String filter(Object request) throws Exception
    {
        // Parameter 0 is the request (possibly null) and parameter 1 the response; nothing runs
        // between start and finish.
        return printed(() -> fire(filter, hit(FILTER, null, request, new MockHttpServletResponse()), null));
    }

    private String request(String uri) throws Exception
    {
        return filter(new MockHttpServletRequest(context, "GET", uri));
    }

    @Test
    public void namesTheFrontendAfterTheApplicationsMainClass() throws Exception
    {
        // The context name fills the application segment, and the URL and application name appear
        // as parameters.
        assertThat(request("/orders/list"), containsString("  Frontends|Apps|orders-web|URLs|/orders/list {Normalized URL=/orders/list, Application Name=orders-web}\n"));

        SpringApplication application = new SpringApplication(SpringBootTracersTest.class);
        // Spring deduces the class whose main() is on the stack: here the test runner's.
        application.setMainApplicationClass(SpringBootTracersTest.class);
        // The application is the probed object. The empty Class array is cast to Object so that it
        // becomes the single argument instead of being spread as varargs.
        fire(new SpringApplicationCreationTracer(AGENT, NO_SETTINGS, CREATE, null), hit(CREATE, application, (Object) new Class<?>[0]), null);
        // The frontend now uses the main class's simple name.
        assertThat(request("/orders/list"), containsString("  Frontends|Apps|SpringBootTracersTest|URLs|/orders/list {"));
    }

    @Test
    public void fallsBackToTheTemplateOrTheMainClassField() throws Exception
    {
        // No servlet request in parameter 0.
        assertThat(filter(null), containsString("  Frontends|Apps|Boot|URLs|Default\n"));

        // An application without a main class: logged, and the template names the frontend.
        SpringApplication application = new SpringApplication();
        application.setMainApplicationClass(null);
        SpringBootCache.springApplication = application;
        String printed = request("/orders");
        // A null main class fails during formatting. The error is logged, the template name is
        // used, and the URL and application name still come from the request.
        assertThat(printed, containsString("[ERROR] [Agent] An error occurred while formatting servlet metrics: java.lang.NullPointerException"));
        assertThat(printed, containsString("  Frontends|Apps|Boot|URLs|Default {Normalized URL=/orders, Application Name=orders-web}\n"));

        // An object without getMainApplicationClass(): from then on the private field is read.
        SpringBootCache.springApplication = new SpringApplicationBuilder(SpringBootTracersTest.class);
        printed = request("/orders");
        // The builder has no getMainApplicationClass(), so the lookup fails and is logged.
        assertThat(printed, containsString("[ERROR] [Agent] Error analyzing application class field from Spring Boot Application: mainApplicationClass"));
        assertThat(printed, containsString("  Frontends|Apps|Boot|URLs|Default {"));
        application.setMainApplicationClass(SpringApplication.class);
        SpringBootCache.springApplication = application;
        // The tracer now reads the application's private mainApplicationClass field, which gives
        // "SpringApplication".
        assertThat(request("/orders"), containsString("  Frontends|Apps|SpringApplication|URLs|/orders {"));
    }
}
