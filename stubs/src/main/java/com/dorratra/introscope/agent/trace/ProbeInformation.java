// Stand-in for the agent's probe information of a probe hit.
package com.dorratra.introscope.agent.trace;

public class ProbeInformation
{
    private final ProbeIdentification identification;

    ProbeInformation(ProbeIdentification identification)
    {
        this.identification = identification;
    }

    public ProbeIdentification getProbeIdentification()
    {
        return identification;
    }
}
