// Stand-in for the agent's interface, as the extensions see it.
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.Heartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;

public interface IAgent
{
    IModuleFeedbackChannel IAgent_getModuleFeedback();

    IndexedProperties IAgent_getIndexedProperties();

    IStringLocalizer IAgent_getStringLocalizer();

    Module IAgent_getModule();

    DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

    ComponentTracer IAgent_getComponentTracer();

    Heartbeat IAgent_getCommonHeartbeat();

    TransformerAdministrator IAgent_getTransformerAdministrator();

    IGuaranteedCounter IAgent_getGuaranteedCounter();

    ConfigurationManager IAgent_getConfigurationManager();
}
