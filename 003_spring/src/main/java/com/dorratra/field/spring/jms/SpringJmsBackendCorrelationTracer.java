/*
 * Writes the current outgoing correlation id into an outbound JMS message as the string property
 * CorID when a traced send method starts, so a receiving tracer can read it back. Only
 * ITracer_startTrace does any work; every other tracer and factory hook is empty, reentrancy is
 * kNone and the factory never reports itself shut off. All failures are logged through the agent
 * and swallowed, so the traced send goes ahead unchanged.
 */
package com.dorratra.field.spring.jms;

import com.dorratra.field.spring.SpringUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class SpringJmsBackendCorrelationTracer extends ASingleInstanceTracerFactoryHC {

  public SpringJmsBackendCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  @Override
  public void ITracer_finishTrace(int childDepth, InvocationData parms) {
    // Do nothing
  }

  /**
   * Does anything only while SpringUtils.correlationJmsInsertionEnabled() returns true; a null
   * second invocation parameter is skipped without logging.
   */
  @Override
  public void ITracer_startTrace(int childDepth, InvocationData parms) {
    if(SpringUtils.correlationJmsInsertionEnabled()) {
      try {
        Object message = parms.getInvocationParameterAsObject(1);
        if(message != null) {
          String messageToInject = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
          // The method is looked up by name on the runtime class, so any message type with a
          // public setStringProperty(String, String) works. setAccessible lets the call succeed
          // even when that class itself is not public.
          Method setStringPropertyMethod = message.getClass().getMethod("setStringProperty", new Class[]{String.class, String.class});
          setStringPropertyMethod.setAccessible(true);
          setStringPropertyMethod.invoke(message, new Object[]{"CorID", messageToInject});
        }
      } catch (Exception e) {
        getAgent().IAgent_getModuleFeedback().error("Error writing correlation information in queue message");
        getAgent().IAgent_getModuleFeedback().error(e);
      }
    }
  }

  @Override
  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kNone;
  }

  @Override
  public boolean ITracerFactory_isShutoff() {
    return false;
  }

  @Override
  public void doOnEndTrace(int childDepth, IStackElement stackElement, ITransactionElement transactedElement) {
    // no action
  }

  @Override
  public void doOnStartTrace(int childDepth, IStackElement stackElement, ITransactionElement transactedElement) {
    // no action
  }

  @Override
  protected void doOnAbortedTransactionEndTrace(int arg0, IStackElement arg1) {
    // no action
  }

}
