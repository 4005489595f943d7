/*
 * Builds a readable label for a command-style protocol object by reading its private fields
 * through reflection. getNamespace returns the "namespace" field as a string. getCommand treats
 * the "command" field as an ordered Map whose first key is the command name. It then appends the
 * value stored under that key, or under "collection" for getMore, as "name - value", falling back
 * to the bare name or "Unknown Command".
 */
package com.dorratra.field.spring.repository.protocol.legacy;

import com.dorratra.field.spring.repository.protocol.CommandAnalyzer;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class LegacyCommandProtocolAnalyzer implements CommandAnalyzer {

	@Override
	public String getNamespace(Object commandProtocol) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ReflectionLookupException {
		// The field is looked up on the runtime class itself, whereas the write analyzer looks one
		// level up on the superclass.
		Object namespace = ReflectionUtils.getFieldValueFromClass(commandProtocol, commandProtocol.getClass(), "namespace", false); //$NON-NLS-1$
		return namespace.toString();
	}
	
	@Override
	public String getCommand(Object commandProtocol, IAgent agent) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ReflectionLookupException, InvocationTargetException {
		Object command = ReflectionUtils.getFieldValueFromClass(commandProtocol, commandProtocol.getClass(), "command", false); //$NON-NLS-1$
		if (command == null) {
			return "Unknown Command"; //$NON-NLS-1$
		}
		
		// A command that is not a Map, or is an empty Map, yields null here and so the "Unknown
		// Command" label.
		String commandName = getCommandName(command);
		if (commandName == null) {
			return "Unknown Command"; //$NON-NLS-1$
		}
		
		// For a document such as {"find": "users", ...} the name is "find" and the details are the
		// value stored under "find".
		Object operationDetails = getCommandValue(command, commandName);
		
		// getMore carries the collection name under its own key
		if ("getMore".equals(commandName)) { //$NON-NLS-1$
			operationDetails = getCommandValue(command, "collection"); //$NON-NLS-1$
		}
		
		if (operationDetails == null) {
			return commandName;
		}
		
		String functionValue = "unknown"; //$NON-NLS-1$
		try {
			// The details object is asked reflectively for getValue, so the label becomes, for
			// example, "find - users".
			functionValue = String.valueOf(ReflectionUtils.invokeMethodOnObject(operationDetails, "getValue", true, agent.IAgent_getModuleFeedback())); //$NON-NLS-1$
			if (functionValue == null) {
				functionValue = "unknown"; //$NON-NLS-1$
			}
		} catch (Exception ex) {
			functionValue = "unknown"; //$NON-NLS-1$
		}
		
		return commandName +
					" - " + functionValue;  //$NON-NLS-1$
	}

	/**
	 * A failed cast to Map is caught by the same handler and reported as null, like an empty
	 * document.
	 */
	private String getCommandName(Object command) {
		try {
			Map bsonDocument = (Map)command;
			
			if (bsonDocument.isEmpty()) {
				return null;
			}
			
			// the first key of the command document is the command name
			return (String)bsonDocument.keySet().iterator().next();
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Returns null for a non-Map command, an empty Map, or a key that is absent.
	 */
	private Object getCommandValue(Object command, String key) {
		try {
			Map bsonDocument = (Map)command;
			
			if (bsonDocument.isEmpty()) {
				return null;
			}
			
			return bsonDocument.get(key);
		} catch (Exception ex) {
			return null;
		}
	}
}
