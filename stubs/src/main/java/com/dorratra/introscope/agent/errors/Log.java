// Stand-in for the agent's static log.
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.Agent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class Log
{
    public static final IModuleFeedbackChannel out = Agent.getInstance().IAgent_getModuleFeedback();
}
