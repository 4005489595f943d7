// Stand-in for the agent's backend tracer: a call out of the application.
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class BackendTracer extends BlamePointTracer
{
    public BackendTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probe, Object sample)
    {
        super(agent, attributes, probe, sample);
    }
}
