// Stand-in for the EM's alert action descriptor: the action's parameters as a map of strings.
package com.dorratra.introscope.spec.server.descriptor;

import java.util.Map;

public class SimpleAlertActionDescriptor
{
    private final Map<String, String> parameters;

    public SimpleAlertActionDescriptor(Map<String, String> parameters)
    {
        this.parameters = parameters;
    }

    public Map<String, String> getParameters()
    {
        return parameters;
    }

    public String toString()
    {
        return "SimpleAlertActionDescriptor " + parameters;
    }
}
