/*
 * Expands the {destination} token of a metric name pattern to the queue name of the traced
 * listener object, read reflectively through getDestinationName(). The name is then shortened to
 * its last path segment and made safe for metric names. If the name cannot be read or is null,
 * default is used instead.
 */
package com.dorratra.field.spring.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;

import java.lang.reflect.Method;

public class SpringJmsFrontendNameFormatter implements INameFormatter {

  private static final String SLASH = "/";

  private static final String GET_DESTINATION_NAME = "getDestinationName";

  private static final String DEFAULT = "default";

  private static final String DESTINATION = "{destination}";

  private IAgent agent;
  
  public SpringJmsFrontendNameFormatter(IAgent agent) {
    this.agent = agent;
  }

  public String INameFormatter_format(String pattern, InvocationData parms) {
    // falls back to the default name when no queue name can be read
    if(pattern.contains(DESTINATION)) {
      String queueName = DEFAULT;
      try {
        Object messageListener = parms.getInvocationObject();
        Method getJmsDestinationMethod = messageListener.getClass().getMethod(GET_DESTINATION_NAME, new Class[]{});
        getJmsDestinationMethod.setAccessible(true);
        String queue = (String)getJmsDestinationMethod.invoke(messageListener, new Object[]{});
        if(queue != null) {
          queueName = queue;
          queueName = cutPrefix(queueName);
          queueName = makeSafeForMetrics(queueName);
        }
      } catch (Exception e) {
          agent.IAgent_getModuleFeedback().error("Error detecting queue name");
          agent.IAgent_getModuleFeedback().error(e);
      }
      // String.replace swaps every occurrence of the token, not just the first.
      pattern = pattern.replace(DESTINATION, queueName);
    }

    return pattern;
  }

  /**
   * Keeps only the part after the last slash, so jms/orders/inbox becomes inbox. A slash only at
   * index 0 fails the > 0 test, so /inbox is returned as is.
   */
  private String cutPrefix(String queueName) {
    if(queueName.indexOf(SLASH) > 0) {
       queueName = queueName.substring(queueName.lastIndexOf(SLASH) + 1);
    }
    return queueName;
  }

  /**
   * Replaces : and | with _, so queue:a|b becomes queue_a_b, and returns <empty> when nothing is
   * left.
   */
  public static String makeSafeForMetrics(String string) {
    string = string.replace(':', '_');
    string = string.replace('|', '_');
    string = StringUtils.removeTrailingSpaces(string);
    return ((string.equals("")) ? "<empty>" : string);
   }
}
