/*
 * Runs when a task is handed to an executor. If the submitting thread has a non-empty blame stack,
 * it records the task object in WorkHolder, paired with a WorkStore that holds the current
 * outgoing correlation id in its header-stripped form. RunBlamePointTracer later finds that entry
 * when the task runs and continues the transaction from it. No trace node is created here, and the
 * other tracer callbacks are empty.
 */
package com.dorratra.field.spring.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

/**
 * Tracer that registers a submitted task together with the current
 * outgoing correlation id, if a transaction is active.
 */
public class TaskExecuterInvocationTracer extends ASingleInstanceTracerFactoryHC {

	public TaskExecuterInvocationTracer(IAgent agent, AttributeListing attributeList, ProbeIdentification probeId, Object extraMatchDataObject) {
		super(agent, attributeList, probeId, extraMatchDataObject);
	}

	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {

	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {
		final VirtualStack virtualStack = new VirtualStack(getAgent());
		// An empty blame stack means no transaction is in progress, so there is nothing to
		// correlate and the task is left unregistered.
		if (virtualStack.IBlameStack_isEmpty()) {
			return;
		}
		// Parameter 0 is the submitted task, and it becomes the map key that the later run() call
		// is matched against.
		final Object executedElement = invocationData.getInvocationParameterAsObject(0);
		final CorrelationId outgoingCorrelationId = new CorrelationId();
		final WorkStore workStore = new WorkStore(outgoingCorrelationId.getOutgoingCorrelationIdStrippedForHeader());
		WorkHolder.storeWorkerItem(executedElement, getAgent(), workStore);

	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {

	}

	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {

	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
