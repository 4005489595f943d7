/*
 * Interface for objects that read a namespace string and a command description out of a driver
 * protocol object, which is passed as a plain Object and inspected reflectively.
 */
package com.dorratra.field.spring.repository.protocol;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.ReflectionLookupException;

import java.lang.reflect.InvocationTargetException;

public interface CommandAnalyzer {
	
	/**
	 * Returns a text form of the protocol's target namespace. Implementations either read it by
	 * reflection or return a fixed label.
	 */
	public String getNamespace(Object commandProtocol) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ReflectionLookupException;
	
	/**
	 * Describes the operation. Implementations pass the agent's module feedback handle to each
	 * reflective method call they make.
	 */
	public String getCommand(Object commandProtocol, IAgent agent)throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ReflectionLookupException, InvocationTargetException;

}
