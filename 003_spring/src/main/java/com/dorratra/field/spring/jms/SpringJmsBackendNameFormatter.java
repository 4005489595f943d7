/*
 * Expands the {destination} token of a metric name pattern to the destination of the message
 * producer passed as the first invocation parameter, read reflectively through getDestination().
 * Patterns without the token come back unchanged.
 */
package com.dorratra.field.spring.jms;

import com.dorratra.field.spring.SpringUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.lang.reflect.Method;

public class SpringJmsBackendNameFormatter implements INameFormatter {

  private static final String DEFAULT = "default";

  private static final String GET_DESTINATION = "getDestination";

  private static final String TEMP_QUEUE = "temp-queue";

  private static final String DESTINATION = "{destination}";
  
  private IAgent agent;
  
  public SpringJmsBackendNameFormatter(IAgent agent) {
    this.agent = agent;
  }

  public String INameFormatter_format(String pattern, InvocationData parms) {
    // This is read before the pattern check. A null producer makes getClass throw inside the try
    // below, which leaves the name as default.
    Object messageProducer = parms.getInvocationParameterAsObject(0);

    // falls back to the default name when no destination can be read
    if(pattern.contains(DESTINATION)) {
      String destinationString = DEFAULT;
      try {
        Method getJmsDestinationMethod = messageProducer.getClass().getMethod(GET_DESTINATION);
        getJmsDestinationMethod.setAccessible(true);
        Object destination = getJmsDestinationMethod.invoke(messageProducer);
        if(destination != null) {
          destinationString = SpringUtils.formatToBeResourceSafe(destination.toString());
          // Any formatted name starting with temp-queue, such as temp-queue-7, collapses to plain
          // temp-queue, so all such destinations share one name.
          if(destinationString.startsWith(TEMP_QUEUE)) {
            destinationString = TEMP_QUEUE;
          }
        }
      } catch (Exception e) {
          agent.IAgent_getModuleFeedback().error("Error formatting JMS Frontend destination");
          agent.IAgent_getModuleFeedback().error(e);
      }
      pattern = pattern.replace(DESTINATION, destinationString);
    }

    return pattern;
  }

}
