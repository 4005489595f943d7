/*
 * Holds the process-wide limit on how many distinct operation metric names
 * MongoOperationsFormatter may create. init registers a hot integer property once. Each time that
 * property's set is called, the new value lands in clampValue, which the formatter reads for every
 * new path. A negative value turns the limit off.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

public class MongoClampConfiguration 
{
	
    private static IAgent fAgent;
    private static boolean initialized = false;
    /**
     * Stays 0 until setClampValue first runs, since nothing else assigns it.
     */
    private static int clampValue;
    public final static String kSpringMongoClampHotPropertyKey = "introscope.agent.spring.mongo.operations.clamp";
    public final static int kSpringMongoClampHotPropertyDefaultValue = 100;
    
    public static int getClampValue() {
    	return clampValue;
    }
    
    /**
     * Logs through fAgent, so init must have run before any call.
     */
    public static void setClampValue(int newClampValue) {	
    	Module module = new Module("SpringMongo");
    	clampValue = newClampValue;
    	if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(module)) {
    		fAgent.IAgent_getModuleFeedback().debug(module, "Spring Mongo metric clamp value set at: " + clampValue);
    	}
    }
    
    public static synchronized void init(IAgent agent) {
        // The agent is replaced on every call, but only the first call registers the property.
        fAgent = agent;
        if (!initialized) {
            initialize();
            initialized = true;
        }
    }
    
    private static void initialize() {
        ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
        
        IntegerConfigurationProperty springMongoClampProperty = new IntegerConfigurationProperty(kSpringMongoClampHotPropertyKey, kSpringMongoClampHotPropertyDefaultValue, "Metric clamp for number of Spring Mongo metrics", "", true, true, 
                        fAgent.IAgent_getModuleFeedback(),
                        fAgent.IAgent_getModule(),
                        fAgent.IAgent_getStringLocalizer()) {

                    @Override
                    public void set(Object newValue) {
                        MongoClampConfiguration.setClampValue((Integer) newValue);
                    }
        };
            
        configManager.add(springMongoClampProperty, true);
    }
 
}
