/*
 * Contract for pulling a namespace and a command label out of a driver protocol object.
 * CommandFactory picks the implementation by the protocol's class, and
 * RepositoryAccessNameFormatter puts both strings into metric names.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.ReflectionLookupException;

import java.lang.reflect.InvocationTargetException;

public interface CommandAnalyzer {
	public String getNamespace(Object commandProtocol)
			throws NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException,
			ReflectionLookupException;

	public String getCommand(Object commandProtocol, IAgent agent)
			throws NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException,
			ReflectionLookupException, InvocationTargetException;

}
