/*
 * Keeps a process-wide map from task objects to their WorkStore, so a later run of the same object
 * can recover its correlation id. storeWorkerItem counts an arrival and adds the entry.
 * lookupWorkItem removes the entry and counts a departure, so each stored entry is handed out
 * once. isRegisteredRunnable only tests presence. Keys are held weakly, so entries whose task is
 * no longer referenced drop out without a lookup.
 */
package com.dorratra.field.spring.async;

import com.google.common.collect.MapMaker;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;

import java.util.concurrent.ConcurrentMap;

/**
 * <p>WorkHolder class.</p>
 */
public class WorkHolder
{
    private static final String LOOKED_UP_CORRELATION_ID = " looked up correlationId ";
    private static final String DEPARTURE = ":departure";
    private static final String SPRING_SUPPORTABILITY_WORKER_TRACKING = "Agent Stats|Sustainability|Spring Supportability|Task Tracking";
    private static final String ARRIVAL = ":arrival";
    /**
     * Guava weak keys compare by identity rather than equals, so only the very object that was
     * stored finds its entry.
     */
    private static final ConcurrentMap<Object, WorkStore> workerMap = new MapMaker().concurrencyLevel(4).weakKeys().makeMap();
    static    Module module    = new Module( "SpringAsync" );


    public static void storeWorkerItem(Object key,IAgent iAgent,WorkStore workStore)
    {

        // For a key of class a.b.Job the counter is named "Agent Stats|Sustainability|Spring
        // Supportability|Task Tracking|a.b.Job:arrival", and one incident is added per call.
        StringBuilder name = new StringBuilder();
        name.append(SPRING_SUPPORTABILITY_WORKER_TRACKING);
        name.append("|"+key.getClass().getName());
        name.append(ARRIVAL);

        String arrivalMetricName = name.toString();
        iAgent.IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(arrivalMetricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
        // Storing the same key again replaces its earlier WorkStore, yet both arrivals are
        // counted.
        workerMap.put(key, workStore);
    }

    /**
     * <p>lookupWorkItem.</p>
     *
     * @param invocationObject a {@link java.lang.Object} object.
     * @param iAgent a {@link com.dorratra.introscope.agent.IAgent} object.
     * @return a {@link com.dorratra.field.spring.async.WorkStore} object.
     */
    public static WorkStore lookupWorkItem(Object invocationObject, IAgent iAgent, boolean departure)
    {
        // Removing rather than reading makes a second lookup for the same object return null, with
        // no departure counted.
        WorkStore workStore = workerMap.remove(invocationObject);

        if (workStore != null)
        {

            StringBuilder name = new StringBuilder();
            name.append(SPRING_SUPPORTABILITY_WORKER_TRACKING);
            name.append("|"+invocationObject.getClass().getName());
            name.append(DEPARTURE);

            String departureMetricName=name.toString();
            iAgent.IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(departureMetricName).ILongIntervalCounterDataAccumulator_addSingleIncident();

            iAgent.IAgent_getModuleFeedback().debug(module,invocationObject + LOOKED_UP_CORRELATION_ID + workStore.getCorrelationId());
        }
        return workStore;
    }

    public static boolean isRegisteredRunnable(Object invocationObject, IAgent iAgent)
    {
        // Tests presence without removing, so the entry is still there for lookupWorkItem
        // afterwards.
        return workerMap.containsKey(invocationObject);
    }
}
