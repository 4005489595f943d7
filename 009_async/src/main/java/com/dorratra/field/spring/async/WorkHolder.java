/*
 * Links each async worker object, from when it is scheduled until it runs, to the WorkStore that
 * carries its correlation id. storeWorkerItem records a worker and counts it under a per-class
 * Scheduled metric. lookupWorkItem later takes the entry out and counts it under the matching
 * Processed metric. isRegisteredRunnable only tests whether a worker is present. A static map and
 * counter hold this state for all threads, and the counter limits how many entries the map takes.
 */
package com.dorratra.field.spring.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class WorkHolder {
    private static final String LOOKED_UP_CORRELATION_ID = " looked up correlationId ";
    private static final String PROCESSED = ":Processed";
    private static final String SPRING_SUPPORTABILITY_WORKER_TRACKING = "Spring|Task Tracking"; // data accumulator metric name
    private static final String SCHEDULED = ":Scheduled";

    /**
     * Keys are matched by equals and hashCode, and entries leave the map only through
     * lookupWorkItem.
     */
    private static final ConcurrentMap workerMap = new ConcurrentHashMap();
    /**
     * Number of entries inserted by storeWorkerItem minus entries removed by lookupWorkItem,
     * compared against the clamp.
     */
    private static AtomicLong workersCount = new AtomicLong(0);

    static Module module = new Module("SpringAsync");

    static void storeWorkerItem( Object workerItem, IAgent ia , WorkStore workStore ){
        if ( ia.IAgent_getModuleFeedback().isTraceEnabled( module ) ) {
            ia.IAgent_getModuleFeedback().trace( module, "WorkHolder.storeWorkerItem() called, worker = " + workerItem + ", workStore = " + workStore.getCorrelationId() + " Metric Clamp count = " + workersCount.get() );
        }

        // For a worker of class a.B this builds "Spring|Task Tracking|a.B:Scheduled".
        StringBuilder metricNameComponents = new StringBuilder();
        metricNameComponents.append( SPRING_SUPPORTABILITY_WORKER_TRACKING ); // Group
        metricNameComponents.append( "|" + workerItem.getClass().getName() ); // component that metrics are aggregated into
        metricNameComponents.append( SCHEDULED ); // Metric Leaf node
        String metricName = metricNameComponents.toString();

        // increase scheduled metric count
        ia.IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator( metricName ).ILongIntervalCounterDataAccumulator_addSingleIncident();

        // The Scheduled metric above is counted even when the clamp stops storing; with a clamp of
        // 100, a count of 100 still passes, so the map can reach 101 entries.
        if ( workersCount.get() <= SpringAsyncClampConfiguration.getThreadClampValue() ) {
            // putIfAbsent keeps the first WorkStore for a worker already present, and the count
            // grows only on a real insert, so storing the same worker twice adds one.
            WorkStore shouldNotBeAround = (WorkStore) workerMap.putIfAbsent( workerItem, workStore );
            if ( shouldNotBeAround == null ) {
                // increment count
                workersCount.getAndIncrement();
            }
        } else {
            if ( ia.IAgent_getModuleFeedback().isTraceEnabled( module ) ) {
                ia.IAgent_getModuleFeedback().trace( module, "WorkHolder.storeWorkerItem() called, worker = " + workerItem + ", workStore = " + workStore.getCorrelationId() );
                ia.IAgent_getModuleFeedback().trace( module, "WorkHolder.storeWorkerItem() -- Metric Clamp reached for thread count" + workersCount.get() );
            }
        }
    }

    static WorkStore lookupWorkItem( Object worker, IAgent ia , boolean annotateStack ){
        if ( ia.IAgent_getModuleFeedback().isTraceEnabled( module ) ) {
            ia.IAgent_getModuleFeedback().trace( module, "WorkHolder.lookupWorkItem() called, worker = " + worker + " Metric Clamp count = " + workersCount.get() );
        }
        // Removing makes the lookup one-shot, so a second lookup for the same worker returns null
        // and counts nothing.
        WorkStore workstore = (WorkStore) workerMap.remove( worker );

        if ( workstore != null ) {
            // decrement count
            workersCount.getAndDecrement();

            // increase processed metric count
            String metricName = SPRING_SUPPORTABILITY_WORKER_TRACKING + "|" + worker.getClass().getName() + PROCESSED;
            ia.IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator( metricName ).ILongIntervalCounterDataAccumulator_addSingleIncident();

            if ( ia.IAgent_getModuleFeedback().isTraceEnabled( module ) ) {
                ia.IAgent_getModuleFeedback().trace( module, worker + LOOKED_UP_CORRELATION_ID + workstore.getCorrelationId() );
            }

        } else {
            if ( ia.IAgent_getModuleFeedback().isTraceEnabled( module ) ) {
                ia.IAgent_getModuleFeedback().trace( module, "WorkHolder.lookupWorkItem() - worker not found" );
            }
        }
        // Null when the worker was never stored, was already looked up, or was skipped by the
        // clamp.
        return workstore;
    }

    /**
     * Reads the map without removing the entry or touching any metric or count.
     */
    static boolean isRegisteredRunnable( Object runnable, IAgent ia ) {
        boolean val = false;
        if (WorkHolder.workerMap == null) {
            val = false;
        } else {
            val = WorkHolder.workerMap.containsKey( runnable );
        }
        if ( ia.IAgent_getModuleFeedback().isTraceEnabled( module ) ) {
            ia.IAgent_getModuleFeedback().trace( module, "WorkHolder.isRegisteredRunnable() - worker " +  runnable + (val ? "" : " not") + " found");

        }
        return val;
    }
}
