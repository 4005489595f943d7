/*
 * Records a backend call for a task executor invocation only when the calling thread already has a
 * non-empty blame stack. The start step starts the backend trace and then sets a Boolean flag in
 * the invocation data. The finish step ends the trace only when that flag is Boolean.TRUE, so
 * calls made outside a transaction are neither started nor finished.
 */
package com.dorratra.field.spring.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * Backend tracer for Spring async task executors.
 * 
 * Based BackendTracer
 *
 */
public class TaskExecutorBackendTracer extends BackendTracer {

	private static final String SPRING_ASYN_CORRELATION = "spring.asyn.correlation";

	public TaskExecutorBackendTracer(final IAgent agent, final AttributeListing attributeList, final ProbeIdentification probeId,
			final Object extraMatchDataObject) {
		super(agent, attributeList, probeId, extraMatchDataObject);
	}

	@Override
	public void ITracer_startTrace(final int tracerIndex, final InvocationData invocationData) {
		final VirtualStack virtualStack = new VirtualStack(getAgent());
		if (virtualStack.IBlameStack_isEmpty()) {
			return;
		}
		super.ITracer_startTrace(tracerIndex, invocationData);
		invocationData.put(SPRING_ASYN_CORRELATION, true);
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
		if (invocationData.get(SPRING_ASYN_CORRELATION) != null && invocationData.get(
				SPRING_ASYN_CORRELATION) == Boolean.TRUE) {
			super.ITracer_finishTrace(tracerIndex, invocationData);
		}
	}
}
