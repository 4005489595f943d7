// Stand-in for the EM's tracked alert action: a configured action, its name and its descriptor.
package com.dorratra.introscope.server.enterprise.entity.alertaction;

import com.dorratra.introscope.spec.server.descriptor.SimpleAlertActionDescriptor;

public class TrackedAlertAction
{
    private final String name;
    private final SimpleAlertActionDescriptor descriptor;

    public TrackedAlertAction(String name, SimpleAlertActionDescriptor descriptor)
    {
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getName()
    {
        return name;
    }

    public SimpleAlertActionDescriptor getESEDescriptor()
    {
        return descriptor;
    }
}
