/*
 * Fallback for protocol classes that match no known name. It performs no reflective reads, so it
 * works on any object.
 */
package com.dorratra.field.spring.repository.protocol;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.ReflectionLookupException;

import java.lang.reflect.InvocationTargetException;

public class UnknownProtocolAnalyzer implements CommandAnalyzer {

	@Override
	public String getNamespace(Object commandProtocol) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ReflectionLookupException {
		// A constant, because the field layout of an unrecognised class is not known.
		return "Unknown Namespace";
	}

	@Override
	public String getCommand(Object commandProtocol, IAgent agent) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ReflectionLookupException, InvocationTargetException {
		// Example: an instance of com.example.FooProtocol yields "FooProtocol".
		return commandProtocol.getClass().getSimpleName();
	}

}
