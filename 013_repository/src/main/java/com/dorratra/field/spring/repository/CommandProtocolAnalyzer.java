/*
 * Extracts the namespace and a "name - value" command label from a command protocol, using
 * reflection on its fields and methods.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;

public class CommandProtocolAnalyzer implements CommandAnalyzer {

	public String getNamespace(Object commandProtocol)
			throws NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException,
			ReflectionLookupException {

		// Reads the field named namespace, looked up on the object's runtime class, and returns
		// its toString.
		Object namespace = ReflectionUtils.getFieldValueFromClass(
				commandProtocol, commandProtocol.getClass(), "namespace",
				false);
		return namespace.toString();
	}

	public String getCommand(Object commandProtocol, IAgent agent)
			throws NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException,
			ReflectionLookupException, InvocationTargetException {
		Object command = ReflectionUtils.getFieldValueFromClass(
				commandProtocol, commandProtocol.getClass(), "command",
				false);
		// The command name is then used as the key into the command document, so the label shows
		// the operation and its argument; for example, name find with value users gives find -
		// users.
		String commandname = (String) ReflectionUtils
				.invokeMethodOnObject(commandProtocol,
						"getCommandName", false,
						agent.IAgent_getModuleFeedback());
		Object operationDetails = ReflectionUtils.invokeMethodOnObject(
				command, "getString", new String[] { Object.class.getName() },
				new Object[] { commandname }, true,
				agent.IAgent_getModuleFeedback());
		String functionValue = (String) ReflectionUtils.invokeMethodOnObject(
				operationDetails, "getValue", true,
				agent.IAgent_getModuleFeedback());
		return commandname + " - " + functionValue;
	}

}
