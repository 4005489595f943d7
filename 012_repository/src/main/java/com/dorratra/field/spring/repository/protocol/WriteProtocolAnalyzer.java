/*
 * Describes write protocols. The namespace is read from the parent class. The command name comes
 * from getCommandName. For inserts and updates, the text lists one entry per request, taken from
 * each document's "_class" entry. "delete" gives a bare label, and any other name gives null.
 */
package com.dorratra.field.spring.repository.protocol;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class WriteProtocolAnalyzer implements CommandAnalyzer {

	@Override
	public String getNamespace(Object commandProtocol) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ReflectionLookupException {
		// The namespace is looked up on the direct superclass, matching the factory, which picks
		// this analyzer by the superclass name.
		Object namespace = ReflectionUtils.getFieldValueFromClass(commandProtocol, commandProtocol.getClass().getSuperclass(), "namespace", false);
		return namespace.toString();
	}

	@Override
	public String getCommand(Object commandProtocol, IAgent agent) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ReflectionLookupException, InvocationTargetException {
		// Compared against lower-case names, unlike the upper-case type values used by the
		// write-command analyzer.
		String commandType = ReflectionUtils.invokeMethodOnObject(commandProtocol, "getCommandName", false, agent.IAgent_getModuleFeedback()).toString();
		StringBuilder command = new StringBuilder();

		if (commandType.equals("insert")) {
			// Inserts come from "insertRequestList" on the concrete class, a different field name
			// from the write-command analyzer's "insertRequests".
			List inserts = (List) ReflectionUtils.getFieldValueFromClass(commandProtocol, commandProtocol.getClass(), "insertRequestList", false);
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
			// Example: inserts with "_class" values A and B give "insert - A - B". An empty list
			// gives just "insert".
			command.append("insert");
			for (String string: insertObjects) {
				command.append(" - ").append(string);
			}
			
			return command.toString();
		} else if (commandType.equals("update")) {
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
		} else if (commandType.equals("delete")) {
			// Delete requests are not inspected, so no class names are added.
			return "delete";
		}
		// Any command name other than the three above returns null.
		return null;
	}

}
