package com.dorratra.field.spring.async;

import com.dorratra.introscope.agent.IAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A helper class to store references from work objects to the correlation id.<br>
 * The main work objects are {Runnable} and {Callable} objects.
 */
@SuppressWarnings("rawtypes")
public class WorkHolder {

	/**metric description */
	private static final String SPRING_SUPPORTABILITY_WORKER_TRACKING = "Spring Supportability|Task Tracking";
	/**metric description */
	private static final String DEPARTURE = ":departure";
	/**metric description */
	private static final String ARRIVAL = ":arrival";
	/**debug log statement*/
    private static final String LOOKED_UP_CORRELATION_ID = " looked up correlationId ";


	/** map of worker items to work-store, shared by submitting and executing threads */
	private static final Map<Object, WorkStore> workerMap = new ConcurrentHashMap<Object, WorkStore>();

	/**
	 * Keys use the worker's equals/hashCode. Storing the same worker again replaces its WorkStore,
	 * yet still counts another arrival.
	 */
	public static void storeWorkerItem(final Object workerItem, final IAgent iAgent, final WorkStore workStore) {
		final StringBuffer buf = new StringBuffer();
        buf.append(SPRING_SUPPORTABILITY_WORKER_TRACKING);
        buf.append(ARRIVAL);
        iAgent.IAgent_getDataAccumulatorFactory()
              .safeGetLongIntervalCounterDataAccumulator(buf.toString())
              .ILongIntervalCounterDataAccumulator_addSingleIncident();
		workerMap.put(workerItem, workStore);
	}

    /**
     * Look-up a worker item from the map and remove it.
     * @param worker the worker object
     * @param agent the agent used for metrics and logging
     * @param annotateStack not used
     * @return the WorkStore for this worker object or NULL.
     */
	public static WorkStore lookupWorkItem(final Object worker, final IAgent agent, final boolean annotateStack) {
		// Removing makes the lookup one-shot. Departures count only found entries, so arrivals
		// minus departures gives the tasks still waiting.
		final WorkStore workStore = workerMap.remove(worker);
        if (workStore != null) {
            final String metricName = SPRING_SUPPORTABILITY_WORKER_TRACKING + DEPARTURE;
            agent.IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
            agent.IAgent_getModuleFeedback().debug(worker + LOOKED_UP_CORRELATION_ID + workStore.getCorrelationId());
        }
        return workStore;
	}

    public static boolean isRegisteredRunnable(final Object invocationObject) {
        // Unlike lookupWorkItem, this check does not consume the entry or count a departure.
        return workerMap.containsKey(invocationObject);
    }

    /**
     * get a list of all active worker objects.
     * @return list of all active worker.
     */
    public static List<Object> getActiveWorkers() {
        // The list is a copy, so later map changes do not alter it.
        final List<Object> ret = new ArrayList<Object>();
        for (Iterator<Object> iter = workerMap.keySet().iterator(); iter.hasNext();) {
            Object item = iter.next();
            ret.add(item);
        }
        return ret;
    }

    static WorkStore viewWorkItem(final Object object) {
        // This reads without removing and records no departure metric.
        return workerMap.get(object);
    }

}
