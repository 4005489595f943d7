/*
 * Opens a blame point around a generic executor call only when the virtual blame stack already
 * holds an element, and closes it only for calls it opened. Start and finish share state through
 * the invocation data: start stores the TaskExecutorTracer.SPRING_ASYN_CORRELATION flag after the
 * superclass start, and finish calls the superclass finish only when that flag is present. This
 * tracer is active only when both the Spring async switch and the generic executor switch in
 * SpringAsyncClampConfiguration are on.
 */
package com.dorratra.field.spring.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * This class blamepoints class that will be used to correlate metrics for BlameTech instrumentation,
 * attach to the network but also participate in the monitoring of the threads that have been kicked off.
 *
 */
public class GenericTaskExecutorTracer extends BlamePointTracer {

	private IModuleFeedbackChannel log; 
	private static final Module module = new Module("SpringAsync");


	public GenericTaskExecutorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		log = agent.IAgent_getModuleFeedback();
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// An empty stack means no enclosing blame point exists, so the call is only logged and no
		// blame point is opened.
		VirtualStack virtualStack = new VirtualStack(getAgent());
		if (log.isTraceEnabled(module)) {
			log.trace(module, "ITracer_startTrace " + data);
		}    
		if (!virtualStack.IBlameStack_isEmpty()) {
			// The superclass start runs before the flag is written, so the flag marks exactly the
			// calls whose blame point was opened.
			super.ITracer_startTrace(tracerIndex, data);
			// flag just created blamepoint
			data.put(TaskExecutorTracer.SPRING_ASYN_CORRELATION, true);
			if (log.isTraceEnabled(module)) {
				log.trace(module, "ITracer_startTrace blame stack not empty " + data);
			}
			   
		} else {
			if (log.isTraceEnabled(module)) {
				log.trace(module, "ITracer_startTrace blame stack empty" + data);
			}
		}
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		if (log.isTraceEnabled(module)) {
			log.trace(module, "ITracer_finishTrace " + data);
		}  
		//check flag in order to close the blame point
		if (data.get(TaskExecutorTracer.SPRING_ASYN_CORRELATION) != null && data.get(TaskExecutorTracer.SPRING_ASYN_CORRELATION) == Boolean.TRUE) {
			// The flag is compared by reference, which still matches because the autoboxed true
			// stored by start is Boolean.TRUE; a call that was never started reaches neither this
			// line nor the superclass finish.
			super.ITracer_finishTrace(tracerIndex, data);
			if (log.isTraceEnabled(module)) {
				log.trace(module, "ITracer_finishTrace"+TaskExecutorTracer.SPRING_ASYN_CORRELATION+" = true");
			} 
		}
	}

	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
		super.doOnEndTrace( tracerIndex,  elementData,  element) ;
		// The cast assumes the stack element handed to this callback is the InvocationData of the
		// traced call; any other element type would throw ClassCastException.
		InvocationData data = (InvocationData) elementData;
		this.consumeComponentId(data) ;


	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// With the field defaults (async on, generic executor off) this returns true, so the
		// tracer stays shut off until the generic executor property is set to true.
		if (SpringAsyncClampConfiguration.isSpringAsyncMonitoringEnabled() && SpringAsyncClampConfiguration.isGenericExecutorMonitoringEnabled()) {
			return false;
		}
		return true;
	}


}
