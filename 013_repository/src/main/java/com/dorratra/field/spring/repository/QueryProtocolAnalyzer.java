/*
 * Analyzer for query protocols. It reads the namespace by reflection from the protocol's namespace
 * field and reports every query under the fixed command label Query.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;

public class QueryProtocolAnalyzer implements CommandAnalyzer {

      public String getNamespace(Object commandProtocol)
                  throws NoSuchFieldException, SecurityException,
                  IllegalArgumentException, IllegalAccessException,
                  ReflectionLookupException {

            // Looked up on the runtime class and converted with toString, so the label is whatever
            // the namespace type prints.
            Object namespace = ReflectionUtils.getFieldValueFromClass(commandProtocol,
                        commandProtocol.getClass(), "namespace", false);
            return namespace.toString();
      }

      public String getCommand(Object commandProtocol, IAgent agent)
                  throws NoSuchFieldException, SecurityException,
                  IllegalArgumentException, IllegalAccessException,
                  ReflectionLookupException, InvocationTargetException {
            return "Query";

      }

}
