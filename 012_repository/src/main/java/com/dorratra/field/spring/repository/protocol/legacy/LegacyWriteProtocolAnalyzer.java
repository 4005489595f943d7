/*
 * Labels write-protocol objects by the simple name of their runtime class. Inserts become "insert
 * - X" and updates become "update - X", where X is the value stored under the written document's
 * "_class" key, or "Undefined Object" when that key is absent. Deletes become a bare "delete" and
 * any other type yields null. Every request, document and value is reached only by reflection: a
 * field is read from the protocol object, then getDocument or getUpdateValue, get and getValue are
 * invoked in turn.
 */
package com.dorratra.field.spring.repository.protocol.legacy;

import com.dorratra.field.spring.repository.protocol.CommandAnalyzer;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;

public class LegacyWriteProtocolAnalyzer implements CommandAnalyzer {

	@Override
	public String getNamespace(Object commandProtocol) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ReflectionLookupException {
		// The namespace field is read from the direct superclass of the runtime class, not from
		// the class itself.
		Object namespace = ReflectionUtils.getFieldValueFromClass(commandProtocol, commandProtocol.getClass().getSuperclass(), "namespace", false); //$NON-NLS-1$
		return namespace.toString();
	}
	
	@Override
	public String getCommand(Object commandProtocol, IAgent agent) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, ReflectionLookupException, InvocationTargetException {
		// Dispatch compares simple names only, so a class of the same name from any package takes
		// the same branch.
		String commandType = commandProtocol.getClass().getSimpleName();
		
		StringBuilder command = new StringBuilder();
		
		if (commandType.equals("InsertProtocol")) { //$NON-NLS-1$
			Object insertRequest = ReflectionUtils.getFieldValueFromClass(commandProtocol, commandProtocol.getClass(), "insertRequest", false); //$NON-NLS-1$
			Object document = ReflectionUtils.invokeMethodOnObject(insertRequest, "getDocument", true, agent.IAgent_getModuleFeedback()); //$NON-NLS-1$
			
			String insertObject = "Undefined Object"; //$NON-NLS-1$
			
			// The parameter-type array selects the get(Object) overload, called here with the key
			// "_class".
			Object classObject = ReflectionUtils.invokeMethodOnObject(document, "get", new String[] {Object.class.getName()}, new Object[] {"_class"}, true, agent.IAgent_getModuleFeedback()); //$NON-NLS-1$ //$NON-NLS-2$
			if (classObject != null) {
				// The result of getValue is cast to String before it is appended to the label.
				insertObject = (String)ReflectionUtils.invokeMethodOnObject(classObject, "getValue", true, agent.IAgent_getModuleFeedback()); //$NON-NLS-1$
			}
			
			command.append("insert").append(" - ").append(insertObject); //$NON-NLS-1$ //$NON-NLS-2$

			return command.toString();
		} else if (commandType.equals("UpdateProtocol")) { //$NON-NLS-1$
			Object updateRequest = ReflectionUtils.getFieldValueFromClass(commandProtocol, commandProtocol.getClass(), "updateRequest", false); //$NON-NLS-1$
			Object bsonValue = ReflectionUtils.invokeMethodOnObject(updateRequest, "getUpdateValue", true, agent.IAgent_getModuleFeedback()); //$NON-NLS-1$
			// A null or non-document update value comes back as null, leaving the label as "update
			// - Undefined Object".
			Object document = getDocumentFromBsonValue(bsonValue, agent);
			
			String updateObject = "Undefined Object"; //$NON-NLS-1$
			
			if (document != null) {
				Object classObject = ReflectionUtils.invokeMethodOnObject(document, "get", new String[] {Object.class.getName()}, new Object[] {"_class"}, true, agent.IAgent_getModuleFeedback()); //$NON-NLS-1$ //$NON-NLS-2$
				
				if (classObject != null) {
					updateObject = (String)ReflectionUtils.invokeMethodOnObject(classObject, "getValue", true, agent.IAgent_getModuleFeedback()); //$NON-NLS-1$				
				}
			}
			
			command.append("update").append(" - ").append(updateObject); //$NON-NLS-1$ //$NON-NLS-2$
			
			return command.toString();
		} else if (commandType.equals("DeleteProtocol")) { //$NON-NLS-1$
			// Deletes carry no type detail in the label.
			return "delete"; //$NON-NLS-1$
		}

		// Callers must handle null for any protocol type not matched above.
		return null;
	}
	
	/**
	 * Unwraps the value through asDocument only when its isDocument call reports true. A null
	 * value, a null result from isDocument, or any reflective failure yields null.
	 */
	private Object getDocumentFromBsonValue(Object bsonValue, IAgent agent) {
		if (bsonValue == null) {
			return null;
		}
		
		try {
			Object isDocumentObj = ReflectionUtils.invokeMethodOnObject(bsonValue, "isDocument", false, agent.IAgent_getModuleFeedback()); //$NON-NLS-1$
			
			if (isDocumentObj == null) {
				return null;
			}
			
			// Unboxes the reflective result, which is returned as a boxed Boolean.
			boolean isDocument = (boolean)isDocumentObj;
			
			if (!isDocument) {
				return null;
			}
			
			return ReflectionUtils.invokeMethodOnObject(bsonValue, "asDocument", false, agent.IAgent_getModuleFeedback()); //$NON-NLS-1$
		} catch (Exception ex) {
			return null;
		}
	}
}
