/*
 * Runs at an executor hand-off call and records the call's first argument in WorkHolder together
 * with the current outgoing correlation id. RunBlamePointTracer later finds that entry on the
 * worker thread and restores the id, which continues the transaction there. A record is made only
 * when the virtual blame stack is non-empty, that is, when the call happens inside a traced
 * transaction. The finish and transaction callbacks do nothing, so nothing has to be cleaned up at
 * the end of a call.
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
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class TaskExecuterInvocationTracer extends ASingleInstanceTracerFactoryHC {

	private IModuleFeedbackChannel log; 
	private static final Module module = new Module("SpringAsync");
	

	public TaskExecuterInvocationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		log = agent.IAgent_getModuleFeedback();
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		if (log.isTraceEnabled(module)) {
			log.trace(module, "ITracer_startTrace " + data);
		}    
		// Without an enclosing blame point there is no transaction whose correlation id could be
		// forwarded, so nothing is stored.
		VirtualStack virtualStack = new VirtualStack(getAgent());
        if (!virtualStack.IBlameStack_isEmpty()) {
            // Parameter 0 is taken to be the task object; it is the same object that
            // RunBlamePointTracer later looks up when that task runs.
            Object obj = data.getInvocationParameterAsObject(0);
			// The outgoing correlation id is captured on the submitting thread now, because the
			// task will run later on another thread where this id is not current.
			WorkStore workStore = new WorkStore(
					new CorrelationId().getOutgoingCorrelationIdStrippedForHeader());
				WorkHolder.storeWorkerItem(obj,getAgent(),workStore);
				if (log.isTraceEnabled(module)) {
					log.trace(module, "ITracer_startTrace blame stack not empty " + data);
				}
             
        } else {
        	if (log.isTraceEnabled(module)) {
				log.trace(module, "ITracer_startTrace blame stack is empty " + data);
			}
        }
		
	}

	@Override
	public void ITracer_finishTrace(int arg0, InvocationData arg1) {
		//NOP
	}

	@Override
	public void doOnEndTrace(int arg0, IStackElement arg1, ITransactionElement arg2) {
		// NOP
		
	}

	@Override
	public void doOnStartTrace(int arg0, IStackElement arg1, ITransactionElement arg2) {
		// NOP
		
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		// ReentrancyLevel.kNone is returned because this tracer opens no blame point and keeps no
		// per-call state.
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// Only the Spring async switch is checked, so tasks are recorded even while generic
		// executor monitoring is off.
		if (SpringAsyncClampConfiguration.isSpringAsyncMonitoringEnabled() )
		{
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int arg0, IStackElement arg1) {
		//NOP sub class implementation
		
	}

}
