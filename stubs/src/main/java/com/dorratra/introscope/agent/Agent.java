// Stand-in for the Java agent itself: the one agent that runs the extensions. Its profile is read
// from the JVM's system properties.
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.transactiontrace.Transaction;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.util.adt.GuaranteedCounter;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.ModuleFeedbackChannel;
import com.dorratra.util.heartbeat.Heartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.KeyStringLocalizer;

public class Agent implements IAgent
{
    private static final Agent INSTANCE = new Agent();

    private final IModuleFeedbackChannel feedback = new ModuleFeedbackChannel("Agent");
    private final IndexedProperties properties = new IndexedProperties();
    private final IStringLocalizer localizer = new KeyStringLocalizer();
    private final Module module = new Module("Agent");
    private final DataAccumulatorFactory accumulators = new DataAccumulatorFactory();
    private final ComponentTracer componentTracer = new ComponentTracer();
    private final Heartbeat heartbeat = new Heartbeat();
    private final TransformerAdministrator transformerAdministrator = new TransformerAdministrator(this);
    private final ConfigurationManager configurationManager = new ConfigurationManager();

    public static Agent getInstance()
    {
        return INSTANCE;
    }

    public IModuleFeedbackChannel IAgent_getModuleFeedback() { return feedback; }

    public IndexedProperties IAgent_getIndexedProperties() { return properties; }

    public IStringLocalizer IAgent_getStringLocalizer() { return localizer; }

    public Module IAgent_getModule() { return module; }

    public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() { return accumulators; }

    public ComponentTracer IAgent_getComponentTracer() { return componentTracer; }

    public Heartbeat IAgent_getCommonHeartbeat() { return heartbeat; }

    public TransformerAdministrator IAgent_getTransformerAdministrator() { return transformerAdministrator; }

    public IGuaranteedCounter IAgent_getGuaranteedCounter() { return new GuaranteedCounter(); }

    public ConfigurationManager IAgent_getConfigurationManager() { return configurationManager; }

    /** The agent's metrics, one "name = value" line each, sorted by name. */
    public String metricsReport()
    {
        return accumulators.report();
    }

    /** The transactions ended since the last call, as the agent printed them when they ended. */
    public String takeEndedTransactions()
    {
        return Transaction.takeEnded();
    }

    /** Runs every heartbeat behaviour now, as if its period had passed. */
    public void runHeartbeatNow()
    {
        heartbeat.runAll();
    }

    /** A hot change of a registered property, as when the profile is edited at run time. */
    public void changeHotProperty(String key, String value)
    {
        configurationManager.change(key, value);
    }
}
