/*
 * Name formatter that fills "{queue}" for outgoing messages. It works the name out once per
 * invocation and stores it in the InvocationData under the placeholder key. The name is sought in
 * order: the consumer queue from the properties of the message in argument 3, then argument 2,
 * then the template object's non-blank routingKey or queue field, then the channel's toString. The
 * chosen name is made resource-safe. On any failure the placeholder becomes "undefined", which is
 * not stored, so the next call tries again.
 */
package com.dorratra.field.spring.amqp;

import com.dorratra.field.spring.addon.FieldPackUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;

public class AMQPMessageOutboundNameFormatter implements INameFormatter
{
  private static final String QUEUE="{queue}";

  private static final String UNDEFINED="undefined";

  private IAgent agent;

  public AMQPMessageOutboundNameFormatter(IAgent agent)
  {
    this.agent=agent;
  }

  @Override
  public String INameFormatter_format(String nameFormat, InvocationData id)
  {
    if (nameFormat.indexOf(QUEUE, 0)>=0)
    {
      // A value stored by an earlier format call on the same invocation skips the reflective
      // lookup.
      String queue=(String)id.get(QUEUE);
      if (queue==null)
      {
        queue=UNDEFINED;
        try
        {
          Object channel=id.getInvocationParameterAsObject(0);
          // Argument 0 is read as the channel and argument 3 as the message.
          Object message=id.getInvocationParameterAsObject(3);
          Object messageProperties=FieldPackUtils.invokeMethodOnObject(message, "getMessageProperties", true, agent.IAgent_getModuleFeedback());
          String consumerQueue=(String) FieldPackUtils.invokeMethodOnObject(messageProperties, "getConsumerQueue", true, agent.IAgent_getModuleFeedback());
          if (consumerQueue==null)
          {
            // If argument 2 is not a String, this cast throws ClassCastException and the name
            // stays undefined.
            consumerQueue=(String)id.getInvocationParameterAsObject(2);
          }
          if (consumerQueue==null)
          {
            // Fall back to the template's routing key or queue, then the channel
            Object template=id.getInvocationObject();
            // Fields are looked up as declared fields of the template's runtime class. A field
            // declared only on a superclass is not found, so the lookup throws and the name stays
            // undefined.
            String template_routingKey=(String)FieldPackUtils.getFieldValueFromClass(template, template.getClass(), "routingKey", false);
            if (template_routingKey!=null&&!template_routingKey.trim().equals(""))
            {
              consumerQueue=template_routingKey;
            }
            // Checked after the routing key, so a non-blank queue field overrides it. Blank means
            // empty after trim, e.g. "  ".
            String template_queue=(String)FieldPackUtils.getFieldValueFromClass(template, template.getClass(), "queue", false);
            if (template_queue!=null&&!template_queue.trim().equals(""))
            {
              consumerQueue=template_queue;
            }
            if (consumerQueue==null)
            {
              // Last resort. A null channel throws NullPointerException here, leaving undefined.
              consumerQueue=channel.toString();
            }
          }
          if (consumerQueue!=null)
          {
            queue=FieldPackUtils.formatToBeResourceSafe(consumerQueue);
            // Only a resolved name is stored. The undefined fallback is not, so a later format
            // call retries the lookup.
            id.put(QUEUE, queue);
          }
        }
        catch (Exception e)
        {
          agent.IAgent_getModuleFeedback().error("Error analyzing JMS Destination: "+e.getMessage());
          agent.IAgent_getModuleFeedback().debug(e);
        }
      }
      nameFormat=nameFormat.replace(QUEUE, queue);
    }
    return nameFormat;
  }
}
