/*
 * Analyzer for get-more protocols. The namespace is read by reflection from the protocol's
 * namespace field, and the command is a fixed label.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;

public class GetMoreProtocolAnalyzer implements CommandAnalyzer {

      public String getNamespace(Object commandProtocol)
                  throws NoSuchFieldException, SecurityException,
                  IllegalArgumentException, IllegalAccessException,
                  ReflectionLookupException {

            // The field is looked up on the runtime class, and its toString becomes the namespace
            // segment of the metric name.
            Object namespace = ReflectionUtils.getFieldValueFromClass(
                        commandProtocol, commandProtocol.getClass(), "namespace",
                        false);
            return namespace.toString();
      }

      @Override
      public String getCommand(Object commandProtocol, IAgent agent)
                  throws NoSuchFieldException, SecurityException,
                  IllegalArgumentException, IllegalAccessException,
                  ReflectionLookupException, InvocationTargetException {
            // The protocol and agent are not inspected, so every get-more call shares the single
            // command label GetMore in metric names.
            return "GetMore";
      }
}
