/*
 * Describes a generic command protocol. The namespace comes from its "namespace" field. The
 * command text pairs the command name with the value that the command document stores under that
 * name.
 */
package com.dorratra.field.spring.repository.protocol;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;

public class CommandProtocolAnalyzer implements CommandAnalyzer {

	@Override
	public String getNamespace(Object commandProtocol) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ReflectionLookupException {
		// The field is looked up on the runtime class itself. A null value here throws on
		// toString.
		Object namespace = ReflectionUtils.getFieldValueFromClass(commandProtocol, commandProtocol.getClass(), "namespace", false);
		return namespace.toString();
	}

	@Override
	public String getCommand(Object commandProtocol, IAgent agent) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ReflectionLookupException, InvocationTargetException {
		// The steps are chained: the command name read next is also the key used to look up the
		// document entry.
		Object command = ReflectionUtils.getFieldValueFromClass(commandProtocol, commandProtocol.getClass(), "command", false);
		String commandname = (String)ReflectionUtils.invokeMethodOnObject(commandProtocol, "getCommandName", false, agent.IAgent_getModuleFeedback());
		// Uses the command name as the key for getString on the command document. Example: if the
		// name is "count" and the entry's getValue yields "orders", the method returns "count -
		// orders".
		Object operationDetails = ReflectionUtils.invokeMethodOnObject(command, "getString", new String[]{Object.class.getName()}, new Object[]{commandname}, true, agent.IAgent_getModuleFeedback());
		String functionValue = (String)ReflectionUtils.invokeMethodOnObject(operationDetails, "getValue", true, agent.IAgent_getModuleFeedback());
		return commandname + " - " + functionValue;
	}

}
