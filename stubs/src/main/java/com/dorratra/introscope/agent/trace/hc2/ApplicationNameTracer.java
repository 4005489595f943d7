// Stand-in for the agent's application name tracer: a frontend named after the application name
// that the subclass derives.
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public abstract class ApplicationNameTracer extends FrontendTracer
{
    public ApplicationNameTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probe, Object sample)
    {
        super(agent, attributes, probe, sample);
    }

    public abstract String setApplicationName();

    protected String getComponentName(InvocationData data)
    {
        String applicationName = setApplicationName();
        return applicationName == null ? super.getComponentName(data) : "Frontends|Apps|" + applicationName;
    }
}
