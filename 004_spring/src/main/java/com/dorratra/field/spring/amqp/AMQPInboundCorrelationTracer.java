/*
 * Tracer that, when a traced call starts, reads a "CorID" header from the message passed as the
 * first argument. It reaches the message properties and their header map by calling
 * getMessageProperties and getHeaders reflectively, so it refers to the message classes only by
 * method name. Any failure, such as a missing method, a null message or a header value that is not
 * a String, goes to the module feedback channel and is not thrown, so the traced call goes on. The
 * other trace callbacks do nothing. The factory returns ReentrancyLevel.kNone and reports that it
 * is never shut off.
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

public class AMQPInboundCorrelationTracer extends ASingleInstanceTracerFactoryHC
{
  public AMQPInboundCorrelationTracer(IAgent agent, AttributeListing params, ProbeIdentification probe, Object sampleTracedObject)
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
    // The message is taken from argument 0, so the probe must sit on a method whose first
    // parameter is the message.
    Object message=id.getInvocationParameterAsObject(0);
    try
    {
      Object messageProperties=FieldPackUtils.invokeMethodOnObject(message, "getMessageProperties", true, getModuleFeedback());
      @SuppressWarnings("unchecked")
      Map<String, Object> messageHeaders=(Map<String, Object>)FieldPackUtils.invokeMethodOnObject(messageProperties, "getHeaders", true, getModuleFeedback());
      // The header is read only when it is present. A value that is not a String throws
      // ClassCastException, which the catch below handles.
      if (messageHeaders.containsKey("CorID"))
      {
        String corIdInMessage=(String) messageHeaders.get("CorID");
        // The parsed correlation id is not used any further
        new CorrelationId(corIdInMessage);
      }
    }
    catch (Exception e)
    {
      // Only the exception message goes to error; the full exception goes to debug.
      getModuleFeedback().error("Error reading correlation information from message: "+e.getMessage());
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
