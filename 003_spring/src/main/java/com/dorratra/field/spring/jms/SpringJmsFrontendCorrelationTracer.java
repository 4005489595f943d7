/*
 * Reads the correlation id carried in the CorID string property of an incoming JMS message when a
 * traced receive method starts, and hands it to a new CorrelationId, pairing with the backend
 * tracer that writes that property. Only ITracer_startTrace does any work; the remaining hooks are
 * empty, reentrancy is kNone and shutoff is always false. Reflection and cast errors are logged
 * through the agent and never reach the traced code.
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

public class SpringJmsFrontendCorrelationTracer extends ASingleInstanceTracerFactoryHC {
  private static final String GET_STRING_PROPERTY = "getStringProperty";

  public SpringJmsFrontendCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  @Override
  public void ITracer_finishTrace(int childDepth, InvocationData parms) {
    // Do nothing
  }

  @Override
  public void ITracer_startTrace(int childDepth, InvocationData parms) {
    // Gated by SpringUtils.correlationJmsReadEnabled(), while the backend tracer checks
    // correlationJmsInsertionEnabled() instead.
    if(SpringUtils.correlationJmsReadEnabled()) {
      try {
        Object textMessage = parms.getInvocationParameterAsObject(1);
        if(textMessage != null) {
          // The message is the second invocation parameter. setAccessible allows invoking the
          // public getStringProperty(String) even on a non-public implementation class.
          Method getStringPropertyMethod = textMessage.getClass().getMethod(GET_STRING_PROPERTY, new Class[]{String.class});
          getStringPropertyMethod.setAccessible(true);
          Object correlationId = getStringPropertyMethod.invoke(textMessage, new Object[]{"CorID"});
          // A message without the property yields null and is left alone, so no CorrelationId is
          // created for it.
          if(correlationId != null) {
              new CorrelationId((String)correlationId);
          }
        }
      } catch (Exception e) {
        getAgent().IAgent_getModuleFeedback().error("Error reading correlation information in queue message");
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
