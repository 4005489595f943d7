/*
 * Name formatter that fills a "{queue}" placeholder with the consumer queue of the message in
 * argument 0. The queue is read reflectively through getMessageProperties and getConsumerQueue,
 * then made resource-safe. A null message, or any failure, leaves "undefined" in its place, and
 * the failure is reported to the agent's feedback channel.
 */
package com.dorratra.field.spring.amqp;

import com.dorratra.field.spring.addon.FieldPackUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;

public class AMQPMessageInboundNameFormatter implements INameFormatter
{
  private IAgent agent;

  public AMQPMessageInboundNameFormatter(IAgent agent)
  {
    this.agent=agent;
  }

  @Override
  public String INameFormatter_format(String nameFormat, InvocationData id)
  {
    // Formats without the placeholder come back unchanged, with no reflection done.
    if (nameFormat.contains("{queue}"))
    {
      String queue="undefined";
      Object message=id.getInvocationParameterAsObject(0);
      if (message!=null)
      {
        try
        {
          Object messageProperties=FieldPackUtils.invokeMethodOnObject(message, "getMessageProperties", true, agent.IAgent_getModuleFeedback());
          String consumerQueue=(String) FieldPackUtils.invokeMethodOnObject(messageProperties, "getConsumerQueue", true, agent.IAgent_getModuleFeedback());
          queue=FieldPackUtils.formatToBeResourceSafe(consumerQueue);
        }
        catch (Exception e)
        {
          agent.IAgent_getModuleFeedback().error("Error formatting queue name: "+e.getMessage());
          agent.IAgent_getModuleFeedback().debug(e);
        }
      }
      // replace substitutes every occurrence, e.g. "AMQP|{queue}|{queue}" with queue "orders"
      // becomes "AMQP|orders|orders".
      nameFormat=nameFormat.replace("{queue}", queue);
    }
    return nameFormat;
  }
}
