/*
 * Fallback analyzer for protocol classes the factory does not recognise. It uses no reflection and
 * never reads the object's fields.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.ReflectionLookupException;

import java.lang.reflect.InvocationTargetException;

public class UnknownProtocolAnalyzer implements CommandAnalyzer {

      public String getNamespace(Object commandProtocol)
                  throws NoSuchFieldException, SecurityException,
                  IllegalArgumentException, IllegalAccessException,
                  ReflectionLookupException {

            // The same constant is returned for every unrecognised protocol, so their metrics
            // share one namespace segment.
            return "Unknown Namespace";
      }

      public String getCommand(Object commandProtocol, IAgent agent)
                  throws NoSuchFieldException, SecurityException,
                  IllegalArgumentException, IllegalAccessException,
                  ReflectionLookupException, InvocationTargetException {

            // The simple name has no package, so com.example.FooProtocol gives FooProtocol.
            return commandProtocol.getClass().getSimpleName();
      }

}
