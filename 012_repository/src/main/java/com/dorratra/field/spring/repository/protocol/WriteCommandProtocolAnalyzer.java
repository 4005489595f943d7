/*
 * Describes write-command protocols. The namespace is read from the parent class. The command type
 * is read from getType. For inserts and updates, the text lists one entry per request, taken from
 * each document's "_class" entry. Delete gives a bare label, and any other type gives null.
 */
package com.dorratra.field.spring.repository.protocol;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class WriteCommandProtocolAnalyzer implements CommandAnalyzer {

	@Override
	public String getNamespace(Object commandProtocol) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ReflectionLookupException {
		// The namespace is looked up on the direct superclass, matching the factory, which picks
		// this analyzer by the superclass name.
		Object namespace = ReflectionUtils.getFieldValueFromClass(commandProtocol, commandProtocol.getClass().getSuperclass(), "namespace", false);
		return namespace.toString();
	}

	@Override
	public String getCommand(Object commandProtocol, IAgent agent) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ReflectionLookupException, InvocationTargetException {
		// The type is compared in upper case, unlike the write-protocol analyzer, which compares
		// command names in lower case.
		String commandType = ReflectionUtils.invokeMethodOnObject(commandProtocol, "getType", true, agent.IAgent_getModuleFeedback()).toString();
		StringBuilder command = new StringBuilder();

		if (commandType.equals("INSERT")) {
			// The request list is read from a field of the concrete class, not the parent.
			List inserts = (List) ReflectionUtils.getFieldValueFromClass(commandProtocol, commandProtocol.getClass(), "insertRequests", false);
			List<String> insertObjects = new ArrayList<String>();

			for (Object insert: inserts) {
				Object document = ReflectionUtils.invokeMethodOnObject(insert, "getDocument", true, agent.IAgent_getModuleFeedback());
				// This default stays when the document has no "_class" entry.
				String insertObject = "Undefined Object";
				// Each request's document is asked for its "_class" value. getValue on that value
				// gives the text that is recorded.
				Object classObject = ReflectionUtils.invokeMethodOnObject(document, "get", new String[]{Object.class.getName()}, new Object[]{"_class"}, true, agent.IAgent_getModuleFeedback());
				if (classObject != null) {
					insertObject = (String)ReflectionUtils.invokeMethodOnObject(classObject, "getValue", true, agent.IAgent_getModuleFeedback());
				}
				insertObjects.add(insertObject);
			}
			// Example: two inserts, one with "_class" A and one without, give "insert - A -
			// Undefined Object". An empty list gives just "insert".
			command.append("insert");
			for (String string: insertObjects) {
				command.append(" - ").append(string);
			}
			
			return command.toString();
		} else if (commandType.equals("UPDATE")) {
			// Same per-request steps as for inserts, but the documents come from getUpdate on each
			// element of "updates".
			List updates = (List) ReflectionUtils.getFieldValueFromClass(commandProtocol, commandProtocol.getClass(), "updates", false);
			List<String> updateObjects = new ArrayList<String>();

			for (Object update: updates) {
				Object document = ReflectionUtils.invokeMethodOnObject(update, "getUpdate", true, agent.IAgent_getModuleFeedback());
				String updateObject = "Undefined Object";
				Object classObject = ReflectionUtils.invokeMethodOnObject(document, "get", new String[]{Object.class.getName()}, new Object[]{"_class"}, true, agent.IAgent_getModuleFeedback());
				if (classObject != null) {
					updateObject = (String)ReflectionUtils.invokeMethodOnObject(classObject, "getValue", true, agent.IAgent_getModuleFeedback());
				}
				updateObjects.add(updateObject);
			}
			command.append("update");
			for (String string: updateObjects) {
				command.append(" - ").append(string);
			}
			
			return command.toString();
		} else if (commandType.equals("DELETE")) {
			// Delete requests are not inspected, so no class names are added.
			return "delete";
		}
		// Any type other than the three above returns null.
		return null;
	}

}
