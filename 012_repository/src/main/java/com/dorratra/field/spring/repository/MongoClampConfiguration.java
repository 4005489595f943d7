/*
 * Holds the process-wide limit on how many distinct Spring Mongo metric paths may be created, and
 * keeps it in step with a hot configuration property. The first call to init registers an integer
 * property whose set override forwards each new value to setClampValue. Later calls to init only
 * replace the stored agent. MongoOperationsFormatter reads the limit through getClampValue for
 * each path it has not seen before, and treats a negative value as no limit.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

public class MongoClampConfiguration {
    private static IAgent fAgent;
    private static boolean initialized = false;
    /**
     * Stays 0, the Java default, until the property's set method first passes a value in.
     */
    private static int clampValue;

    public static final String kSpringMongoClampHotPropertyKey = "introscope.agent.spring.mongo.operations.clamp";
    public static final int kSpringMongoClampHotPropertyDefaultValue = 100;

    public static int getClampValue(){
        return clampValue;
    }

    public static void setClampValue(int newClampValue)
    {
        Module module = new Module("SpringMongo");
        clampValue = newClampValue;
        // Uses the agent stored by init, so init must have run before a value is set.
        if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(module))
            fAgent.IAgent_getModuleFeedback().debug(module, "Spring Mongo metric clamp value set at: " + clampValue);
    }

    public static synchronized void init(IAgent agent)
    {
        // The agent is replaced on every call, so later debug output goes through the most recent
        // agent, while the synchronized flag check lets the property be registered only once.
        fAgent = agent;
        if (!initialized)
        {
            initialize();
            initialized = true;
        }
    }

    private static void initialize()
    {
        // check for hot property, and update accordingly
        ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
        IntegerConfigurationProperty springMongoClampProperty = new IntegerConfigurationProperty(
                                                kSpringMongoClampHotPropertyKey,
                                                kSpringMongoClampHotPropertyDefaultValue,
                                                "Metric clamp for number of Spring Mongo metrics",
                                                "",
                                                true,
                                                true,
                                                fAgent.IAgent_getModuleFeedback(),
                                                fAgent.IAgent_getModule(),
                                                fAgent.IAgent_getStringLocalizer() )
        {
            // Routes each value the configuration manager applies into the static clamp; the cast
            // expects an Integer.
            public void set(Object newValue)
            {
                setClampValue(((Integer)newValue).intValue());
            }
        };  
        configManager.add(springMongoClampProperty, true);
    }
}
