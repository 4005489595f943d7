// Stand-in for the EM's alert action base: what an action gets from the EM while it runs.
package com.dorratra.introscope.server.enterprise.entity.alertaction;

import java.util.LinkedHashSet;
import java.util.Set;

import com.dorratra.introscope.server.enterprise.entity.alert.ITriggeredAlertInfo;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.ModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.KeyStringLocalizer;

/**
 * The action's feedback is printed under the tracked action's name; the localizer returns each
 * key followed by its arguments.
 */
public abstract class AAlertAction
{
    private final TrackedAlertAction owningTrackedAction;
    private final IModuleFeedbackChannel feedback;
    private final IStringLocalizer localizer = new KeyStringLocalizer();

    protected AAlertAction(TrackedAlertAction owningTrackedAction)
    {
        this.owningTrackedAction = owningTrackedAction;
        this.feedback = new ModuleFeedbackChannel(owningTrackedAction.getName());
    }

    /**
     * Called by the EM, on its own thread, each time the alert fires.
     */
    public abstract void executeAction(ITriggeredAlertInfo alertInfo);

    protected abstract String getAlertActionName();

    /**
     * The action type, i.e. the key of the factory that made the action.
     */
    public final String getAlertActionType()
    {
        return getAlertActionName();
    }

    public String getName()
    {
        return owningTrackedAction.getName();
    }

    protected TrackedAlertAction getOwningTrackedAction()
    {
        return owningTrackedAction;
    }

    protected IModuleFeedbackChannel getModuleFeedback()
    {
        return feedback;
    }

    protected IStringLocalizer getStringLocalizer()
    {
        return localizer;
    }

    /**
     * The agents of the alert's metrics, each once, in the order of the metrics.
     */
    protected AgentName[] getRelevantAgents(ITriggeredAlertInfo alertInfo)
    {
        Set<AgentName> agents = new LinkedHashSet<AgentName>();
        for (Metric metric : alertInfo.getAlertMetrics())
        {
            agents.add(metric.getAgentName());
        }
        return agents.toArray(new AgentName[agents.size()]);
    }

    protected Metric[] getRelevantMetrics(ITriggeredAlertInfo alertInfo)
    {
        return alertInfo.getAlertMetrics().clone();
    }

    public String toString()
    {
        return getAlertActionName() + " " + getName();
    }
}
