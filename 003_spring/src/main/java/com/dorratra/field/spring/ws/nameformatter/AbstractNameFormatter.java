/*
 * Expands placeholder tokens in a metric-name template with values describing a web-service call.
 * INameFormatter_format handles each token found in the template the same way. It reads a cached
 * value from the InvocationData map, or falls back to the subclass hooks getNamespace and
 * getOperationName or to getServiceName. It then sanitizes the value with SpringUtils, stores it
 * back and substitutes it. Subclasses only decide where in the invocation the raw values come
 * from.
 */
package com.dorratra.field.spring.ws.nameformatter;

import com.dorratra.field.spring.SpringUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;

public abstract class AbstractNameFormatter implements INameFormatter {
	
	/**
	 * Keys under which resolved, sanitized values are cached in the InvocationData map, so a later
	 * formatting of the same invocation can reuse them.
	 */
	private static final String COM_WILY_POWERPACK_WEBSERVICES_TRACE_OPERATION_NAME_KEY = "com.dorratra.powerpack.webservices.trace.OperationNameKey";
	private static final String COM_WILY_POWERPACK_WEBSERVICES_TRACE_SERVICE_NAME_KEY = "com.dorratra.powerpack.webservices.trace.ServiceNameKey";
	private static final String COM_WILY_POWERPACK_WEBSERVICES_TRACE_NAMESPACE_KEY = "com.dorratra.powerpack.webservices.trace.NamespaceKey";
	
	/**
	 * Template tokens; every occurrence is replaced through StringUtils.replace, and a token
	 * absent from the template triggers no lookup at all.
	 */
	private static final String SERVICENAME = "{servicename}";
	public static final String OPERATIONNAME = "{operationname}";
	public static final String UNKNOWN_SERVICE = "UnknownService";
	private static final String NAMESPACE = "{namespace}";
	public static final String UNKNOWN_OPERATION_NAME = "UnknownOperationName";

	
	private final IAgent agent;

	public AbstractNameFormatter(IAgent agent) {
	    this.agent = agent;
    }
	
	/**
	 * Used when a template holds the service-name token; a subclass that does not override it gets
	 * UnknownService for that token.
	 */
	public String getServiceName(InvocationData invocationData) {
		return UNKNOWN_SERVICE;
	}
	protected IAgent getAgent() {
		return agent;
    }
	
	/**
	 * A null template is returned unchanged and leaves invocationData untouched. Tokens are
	 * handled namespace first, then service name, then operation name. For example,
	 * "WS|{namespace}|{operationname}" performs two lookups and yields "WS|", the sanitized
	 * namespace, "|" and the sanitized operation name.
	 */
	public String INameFormatter_format(String name, InvocationData invocationData) {
		String namespace = null;
		String operationName = null;
		if (name != null) {
			if (name.indexOf(NAMESPACE, 0) >= 0) {
				// lookup Namespace
				namespace = (String) invocationData.get(COM_WILY_POWERPACK_WEBSERVICES_TRACE_NAMESPACE_KEY);
				// A cached UnknownService counts as unresolved, so the subclass hook gets another
				// chance on each call.
				if (namespace == null || namespace.equals(UNKNOWN_SERVICE)) {
					namespace = getNamespace(invocationData);
					if (namespace == null) {
						namespace = UNKNOWN_SERVICE;
					}
				}
				// make the name safe for use as a resource name
				namespace = SpringUtils.formatToBeResourceSafe(namespace);
				
				
				// The value is stored after sanitizing, so the cache and the substituted text hold
				// the same string.
				invocationData.put(COM_WILY_POWERPACK_WEBSERVICES_TRACE_NAMESPACE_KEY, namespace);
				name = StringUtils.replace(name, NAMESPACE, namespace);
			}

			// replace the substring in Introscopes "convention" that should be
			// replaced with the service name

			if (name.indexOf(SERVICENAME, 0) >= 0) {
				// lookup Service Name
				namespace = (String) invocationData.get(COM_WILY_POWERPACK_WEBSERVICES_TRACE_SERVICE_NAME_KEY);
				if (namespace == null || namespace.equals(UNKNOWN_SERVICE)) {
					namespace = getServiceName(invocationData);
					if (namespace == null) {
						namespace = UNKNOWN_SERVICE;
					}
				}
				// make the name safe for use as a resource name
				namespace = SpringUtils.formatToBeResourceSafe(namespace);
				
				
				invocationData.put(COM_WILY_POWERPACK_WEBSERVICES_TRACE_SERVICE_NAME_KEY, namespace);
				name = StringUtils.replace(name, SERVICENAME, namespace);
			}
			
			// replace the substring in Introscopes "convention" that should be
			// replaces with the operation name
			if (name.indexOf(OPERATIONNAME, 0) >= 0) {
				
				// load the operation name
				operationName = (String) invocationData.get(COM_WILY_POWERPACK_WEBSERVICES_TRACE_OPERATION_NAME_KEY);
				// As with the namespace, a cached UnknownOperationName is looked up again rather
				// than reused.
				if (operationName == null || operationName.equals(UNKNOWN_OPERATION_NAME)) {
					operationName = getOperationName(invocationData);
					if (operationName == null) {
						operationName = UNKNOWN_OPERATION_NAME;
					}
				}
				// make the name safe for use as a resource name
				operationName = SpringUtils.formatToBeResourceSafe(operationName);
				
				invocationData.put(COM_WILY_POWERPACK_WEBSERVICES_TRACE_OPERATION_NAME_KEY, operationName);
				name = StringUtils.replace(name, OPERATIONNAME, operationName);
			}
		}
		return name;
	}
	public abstract String getOperationName(InvocationData invocationData);
	public abstract String getNamespace(InvocationData invocationData);
}
