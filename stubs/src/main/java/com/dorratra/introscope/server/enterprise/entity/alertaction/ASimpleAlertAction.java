// Stand-in for the EM's base of alert actions configured by a simple parameter map.
package com.dorratra.introscope.server.enterprise.entity.alertaction;

/**
 * The owning tracked action carries a SimpleAlertActionDescriptor, whose parameters the action
 * reads.
 */
public abstract class ASimpleAlertAction extends AAlertAction
{
    protected ASimpleAlertAction(TrackedAlertAction owningTrackedAction)
    {
        super(owningTrackedAction);
    }
}
