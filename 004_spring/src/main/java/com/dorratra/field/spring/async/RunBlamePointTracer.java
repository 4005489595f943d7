/*
 * Starts a frontend transaction when a Runnable's run() begins on a worker thread, but only for
 * task objects that TaskExecuterInvocationTracer registered in WorkHolder when they were
 * submitted. The start step removes the task's WorkStore and builds a CorrelationId from its
 * stored id. It then sets a flag in the invocation data. The finish step ends the trace only when
 * that flag is present, so unregistered tasks get neither a start nor an end.
 */
package com.dorratra.field.spring.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

/**
 * Frontend tracer for Runnable#run() implementations 
 *
 */
public class RunBlamePointTracer extends FrontendTracer {
	
	private static final String TRANSACTION_PROVIDER = "Transaction Provider";

	private static final String COM_WILY_FIELD_THREADING_THREAD_CORRELATED = "com.dorratra.field.threading.thread.correlated";

	public RunBlamePointTracer(IAgent agent, AttributeListing attributeList, ProbeIdentification probeId, Object extraMatchDataObject) {
		super(agent, attributeList, probeId, extraMatchDataObject);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, final InvocationData invocationData) {
		try {
			final Object invocationObject = invocationData.getInvocationObject();
			// Tasks not in WorkHolder's map return here without a trace, so the finish step finds
			// no flag and does nothing.
			if (!needsToBeReported(invocationObject)) {
				return;
			}
			if (WorkHolder.isRegisteredRunnable(invocationObject)) {
				// The lookup removes the map entry, so the same task object running again is only
				// correlated if it was submitted again.
				WorkStore workStore = WorkHolder.lookupWorkItem(invocationObject, getAgent(), true);
				super.ITracer_startTrace(tracerIndex, invocationData);
				// This is set after the frontend trace has started, and ITracer_finishTrace checks
				// this key so it ends only traces that were started.
				invocationData.put(COM_WILY_FIELD_THREADING_THREAD_CORRELATED, true);
				new CorrelationId(workStore.getCorrelationId());
				// Class.toString adds a "class " prefix, giving for example "Runnable class
				// com.example.Job".
				getComponentTracer().addRootParameter(TRANSACTION_PROVIDER, "Runnable "
						+ invocationObject.getClass());
			}
		} catch (Exception ex) {
			// Errors are logged, not thrown, so the traced run() continues normally.
			getAgent().IAgent_getModuleFeedback().error(
					"Error getting Thread correlation information: " + ex.getMessage());
			getAgent().IAgent_getModuleFeedback().debug(ex);
		}
	}

	/**
	 * check if this type of worker function needs to be reported
	 * @param invocationObject the worker object
	 * @return true if and only if this worker needs be traced.
	 */
	protected boolean needsToBeReported(final Object invocationObject) {
		// Subclasses can narrow which tasks are traced; here the only test is registration in
		// WorkHolder.
		return WorkHolder.isRegisteredRunnable(invocationObject);
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
		if (invocationData.get(COM_WILY_FIELD_THREADING_THREAD_CORRELATED) != null) {
			super.ITracer_finishTrace(tracerIndex, invocationData);
		}
	}

}
