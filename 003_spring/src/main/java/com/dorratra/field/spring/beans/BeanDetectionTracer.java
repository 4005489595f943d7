/*
 * Hooks a traced bean-definition registration call: when the call returns without throwing, it
 * takes the traced object as the registry and the first two arguments as bean name and definition,
 * and hands them to BeanDetector. The start and the other tracer callbacks are left empty.
 */
package com.dorratra.field.spring.beans;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.properties.AttributeListing;

public class BeanDetectionTracer extends ASingleInstanceTracerFactoryHC {
    
    public BeanDetectionTracer(IAgent agent, AttributeListing inTracerParams, ProbeIdentification inProbeInfo,
        Object inSampleTracedObject) {
        super(agent, inTracerParams, inProbeInfo, inSampleTracedObject);
    }
    
    public void ITracer_finishTrace(int inProbeID, InvocationData inData) {
        if (!inData.hasInvocationThrownException()) {
            Object registry = inData.getInvocationObject();
            String beanName = (String) inData.getInvocationParameterAsObject(0);
            Object beanDefinition = inData.getInvocationParameterAsObject(1);
            try {
                // getAgent supplies the agent that BeanDetector needs for its skipped-bean
                // counter.
                BeanDetector.registerBeanDefinition(registry, beanName, beanDefinition, getAgent());
            } catch (Exception e) {
                // Failures are logged and not rethrown, so they do not propagate out of the
                // tracer.
                getModuleFeedback().error("Error instrumenting Bean " + beanName);
                getModuleFeedback().error(e);
            }
        }
    }
    
    public void ITracer_startTrace(int inProbeID, InvocationData inData) {
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        // No reentrancy level is requested, and the factory never reports itself shut off.
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    public void doOnEndTrace(int inProbeID, IStackElement ioStackElement, ITransactionElement ioTransactionElement) {
    }

    public void doOnStartTrace(int inProbeID, IStackElement ioStackElement, ITransactionElement ioTransactionElement) {
    }

    protected void doOnAbortedTransactionEndTrace(int inProbeID, IStackElement ioElement) {
    }

}
