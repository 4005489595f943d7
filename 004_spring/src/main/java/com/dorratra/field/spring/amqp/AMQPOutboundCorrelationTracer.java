/*
 * Tracer that, when a traced send starts, writes a fresh correlation id into the "CorID" header of
 * the outgoing message, the header the inbound tracer reads. The message is argument 3 of the
 * traced call. Its header map is reached reflectively through getMessageProperties and getHeaders,
 * and then changed in place. Failures go to the module feedback channel and are not thrown, so the
 * send goes ahead without the header. The remaining trace callbacks do nothing.
 */
package com.dorratra.field.spring.amqp;

import com.dorratra.field.spring.addon.FieldPackUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class AMQPOutboundCorrelationTracer extends ASingleInstanceTracerFactoryHC
{
  public AMQPOutboundCorrelationTracer(IAgent agent, AttributeListing params, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, params, probe, sampleTracedObject);
  }

  @Override
  public void ITracer_finishTrace(int tracerId, InvocationData id)
  {
  }

  @Override
  public void ITracer_startTrace(int tracerId, InvocationData id)
  {
    // Argument 3 is the message, the same index the outbound name formatter uses.
    Object message=id.getInvocationParameterAsObject(3);
    try
    {
      Object messageProperties=FieldPackUtils.invokeMethodOnObject(message, "getMessageProperties", true, getModuleFeedback());
      @SuppressWarnings("unchecked")
      Map<String, Object> messageHeaders=(Map<String, Object>)FieldPackUtils.invokeMethodOnObject(messageProperties, "getHeaders", true, getModuleFeedback());
      // Each send gets a new CorrelationId. Its header form is the string the inbound tracer
      // passes to new CorrelationId(String).
      CorrelationId outgoingCorrelation=new CorrelationId();
      String corIdToInject=outgoingCorrelation.getOutgoingCorrelationIdStrippedForHeader();
      // Writes into the map returned by getHeaders and replaces any existing CorID. If that map is
      // unmodifiable, put throws UnsupportedOperationException, the catch handles it and no header
      // is added.
      messageHeaders.put("CorID", corIdToInject);
    }
    catch (Exception e)
    {
      getModuleFeedback().error("Error injecting correlation information in message: "+e.getMessage());
      getModuleFeedback().debug(e);
    }
  }

  @Override
  protected void doOnAbortedTransactionEndTrace(int tracerId, IStackElement csae)
  {
  }

  @Override
  public void doOnEndTrace(int tracerId, IStackElement csae, ITransactionElement tce)
  {
  }

  @Override
  public void doOnStartTrace(int tracerId, IStackElement se, ITransactionElement te)
  {
  }

  @Override
  public ReentrancyLevel ITracerFactory_getReentrancyLevel()
  {
    return ReentrancyLevel.kNone;
  }

  @Override
  public boolean ITracerFactory_isShutoff()
  {
    return false;
  }
}
