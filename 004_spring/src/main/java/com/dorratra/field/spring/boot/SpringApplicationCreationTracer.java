/*
 * Captures the traced object when its instrumented method finishes and stores it in the static
 * SpringBootCache.springApplication field. SpringBootFilterTracer reads that field to name the
 * application in URL metrics. Each finish overwrites the field, so the last instance to finish
 * wins. All other tracer callbacks are empty, no trace is started, and the factory never reports
 * itself shut off.
 */
package com.dorratra.field.spring.boot;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.properties.AttributeListing;

/**
 * This will just store the created Spring Application object for later use
 *
 */
public class SpringApplicationCreationTracer extends ASingleInstanceTracerFactoryHC {

    public SpringApplicationCreationTracer(final IAgent agent, final AttributeListing attributeList, final ProbeIdentification probeId,
            final Object extraMatchDataObject) {
        super(agent, attributeList, probeId, extraMatchDataObject);
    }

    @Override
    public void doOnStartTrace(final int tracerIndex, final IStackElement stackElement, final ITransactionElement transactionElement) {

    }

    /**
     * Nothing happens at start; the object is captured only in ITracer_finishTrace.
     */
    @Override
    public void ITracer_startTrace(final int tracerIndex, final InvocationData invocationData) {
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, final InvocationData invocationData) {
        // This is read in the finish step, so the object is stored once the traced call has
        // returned.
        final Object primaryObject = invocationData.getInvocationObject();
        
        SpringBootCache.springApplication = primaryObject;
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
