/*
 * Builds a metric name from a format string. The {appname} placeholder is filled with the
 * profile's application name, or "Spring" when none is set, and {classname} is filled with the
 * probed class's simple runtime name.
 */
package com.dorratra.field.spring.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.Module;

/**
 * <p>RunNameFormatter class.</p>
 */
public class RunNameFormatter implements INameFormatter
{

    private IAgent agent;

    private static final String APPLICATION_PROFILE_PROPERTY = "introscope.agent.spring.async.application.name";

    //Determine where to log
    Module module = new Module( "RunNameFormatter" );
    /**
     * <p>Constructor for RunNameFormatter.</p>
     *
     * @param agent a {@link com.dorratra.introscope.agent.IAgent} object.
     */
    public RunNameFormatter(IAgent agent)
    {
        this.agent = agent;
    }

    /** {@inheritDoc} */
    public String INameFormatter_format(String format, InvocationData invocationData)
    {
        final String appNameInProfile = agent.IAgent_getIndexedProperties().getProperty(APPLICATION_PROFILE_PROPERTY);
        if (agent.IAgent_getModuleFeedback().isDebugEnabled())
        {
            agent.IAgent_getModuleFeedback().debug(module, "Application Name derived from profile in RunNameFormatter " + appNameInProfile);
        }
        //Default to application name in Agent profile or to "Spring"
        String appName = appNameInProfile != null ? appNameInProfile : "Spring";

        // String.replace swaps every occurrence; with no profile value,
        // "Async|{appname}|{classname}" for a probe on class Job becomes "Async|Spring|Job".
        if (format.contains("{appname}"))
        {
            format = format.replace("{appname}", appName);
        }
        if (format.contains("{classname}"))
        {
            // The probe lookup runs only when the placeholder is present; a format without either
            // placeholder is returned unchanged.
            format = format.replace("{classname}", invocationData.getProbeInformation().getProbeIdentification().getRuntimeSimpleClassName());
        }
        return format;
    }
}
