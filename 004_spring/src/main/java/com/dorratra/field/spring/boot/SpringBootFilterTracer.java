/*
 * Builds the metric name for servlet requests in a Spring Boot application as
 * "Frontends|Apps|<app>|URLs|<normalized URL>". The app name comes from the main application class
 * of the object cached by SpringApplicationCreationTracer. That class is read through a
 * getMainApplicationClass method or, once that has failed, through a mainApplicationClass field.
 * Without a cached object, the servlet's "Application Name" parameter is used instead. Any error
 * falls back to formatParameterizedName, and the reflective method and its success flag are
 * static, so all instances share one lookup.
 */
package com.dorratra.field.spring.boot;

import com.dorratra.field.spring.addon.FieldPackUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.HttpServletLazyMap;
import com.dorratra.introscope.agent.trace.hc2.HttpServletTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Frontend tracer for Spring Boot applications
 * 
 * Based on HttpServletTracer
 *
 */
public class SpringBootFilterTracer extends HttpServletTracer {

    private static final String INTROSCOPE_AGENT_CHAR_ENCODING = "introscope.agent.charEncoding";

    private static final String GET_MAIN_APPLICATION_CLASS = "getMainApplicationClass";

    private static final String UNDEFINED = "undefined";

    private static final String APPLICATION_NAME = "Application Name";

    private static final String URLS = "|URLs|";

    private static final String FRONTENDS_APPS = "Frontends|Apps|";

    /**
     * Character encoding from the agent properties, passed to setServletSupport when an invocation
     * has no servlet support yet.
     */
    private String fCharEncoding;

    public SpringBootFilterTracer(IAgent agent, AttributeListing attributeList, ProbeIdentification probeId, Object extraMatchDataObject) {
        super(agent, attributeList, probeId, extraMatchDataObject);
        fCharEncoding = agent.IAgent_getIndexedProperties().getProperty(INTROSCOPE_AGENT_CHAR_ENCODING);
    }

    @Override
    public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map map) {
        super.IInvocationDataParameterCallback_addParameters(invocationData, map);
    }

    @Override
    protected String getComponentName(final InvocationData invocationData) {
        String componentName = null;

        // Servlet support is created at most once per invocation, and later calls reuse it.
        if (!invocationData.hasServletSupport()) {
            setServletSupport(fCharEncoding, getAgent(), invocationData);
        }
        InvocationData.ServletSupportClass servletSupport = invocationData.getServletSupport();
        // Without a request no name is built here, and the parameterized name is used instead.
        if (servletSupport.request != null) {
            try {
                HttpServletLazyMap httpServletMap = (HttpServletLazyMap) servletSupport.servletParametersMap;
                String normalizedUrl = (String) httpServletMap.get("Normalized URL");
                String applicationName = UNDEFINED;

                if (SpringBootCache.springApplication != null) {
                    Object springApplicaton = SpringBootCache.springApplication;
                    Class appClass = null;
                    // Reflection is tried until its first failure; after that every request goes
                    // straight to the field read.
                    if (methodExists) {
                        try {
                            if (getAppClassMethod == null) {
                                // Looked up once from the first cached object's class and kept in
                                // the static field for all later requests.
                                getAppClassMethod = springApplicaton.getClass().getMethod(GET_MAIN_APPLICATION_CLASS);
                                getAppClassMethod.setAccessible(true);
                            }
                            appClass = (Class)getAppClassMethod.invoke(springApplicaton);
                        } catch (Exception e) {
                            //No such method, setting flag to skip to field analysis
                            methodExists = false;
                        }
                    }
                        
                    if (!methodExists) {
                        try {
                            appClass = (Class)FieldPackUtils.getFieldValueFromClass(springApplicaton, springApplicaton.getClass(), "mainApplicationClass", false);
                        } catch (Exception e) {
                            getModuleFeedback().error("Error analyzing application class field from Spring Boot Application: " + e.getMessage());
                            getModuleFeedback().debug(e);
                        }
                    }
                    String className = appClass.getName();
                    // Keeps the text after the last dot, so "com.example.DemoApplication" gives
                    // "DemoApplication"; a name with no dot gives index -1 + 1 = 0 and is kept
                    // whole.
                    applicationName = className.substring(className.lastIndexOf(".") + 1);

                } else {
                    applicationName = (String) httpServletMap.get(APPLICATION_NAME);
                }
                StringBuffer buf = new StringBuffer();
                buf.append(FRONTENDS_APPS);
                buf.append(applicationName);
                buf.append(URLS);
                buf.append(normalizedUrl);
                componentName = buf.toString();
            } catch (ThreadDeath e) {
                throw e;
            } catch (Throwable t) {
                try {
                    getModuleFeedback().error("An error occurred while formatting servlet metrics: " + t);
                    getModuleFeedback().verbose(t);
                } catch (ThreadDeath a) {
                    throw a;
                } catch (Throwable ig) {
                }
            }
        }
        // Reached when there is no request or after any caught error.
        if (componentName == null) {
            componentName = formatParameterizedName(invocationData);
        }
        
        // Interned so that equal metric names share one String instance.
        return componentName.intern();
    }
    private static Method getAppClassMethod;


    /**
     * Shared by all instances, and once set to false it stays false for the rest of the process.
     */
    private static boolean methodExists = true;
}
