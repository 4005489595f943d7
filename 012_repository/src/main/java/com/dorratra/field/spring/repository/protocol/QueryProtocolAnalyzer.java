/*
 * Handles query protocols. The namespace is read from the "namespace" field declared on the
 * runtime class and rendered with toString. The command text is the fixed label "Query", whatever
 * the protocol object or agent.
 */
package com.dorratra.field.spring.repository.protocol;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;

public class QueryProtocolAnalyzer implements CommandAnalyzer {

	@Override
	public String getNamespace(Object commandProtocol) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ReflectionLookupException {
		// The lookup uses getClass(), so the field must be declared on the concrete class.
		Object namespace = ReflectionUtils.getFieldValueFromClass(commandProtocol, commandProtocol.getClass(), "namespace", false);
		return namespace.toString();
	}

	@Override
	public String getCommand(Object commandProtocol, IAgent agent) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ReflectionLookupException, InvocationTargetException {
		// No reflection is used, so this call cannot fail on a changed protocol layout.
		return "Query";
	}

}
