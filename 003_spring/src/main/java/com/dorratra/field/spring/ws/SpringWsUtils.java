/*
 * These reflective helpers read the operation name and namespace of the first SOAP body element
 * from Spring-WS messages, with no Spring-WS, SAAJ or Axiom types referenced at compile time. The
 * two public getters dispatch on the exact runtime class name to a SAAJ path or an Axiom path, and
 * throw for any other class. Every step goes through invokeMethodOnObject, which calls public
 * no-argument methods by name. invokeDeclaredMethodOnObject does the same for methods declared on
 * the object's own class. isClientHttpSender recognises two HTTP connection classes by name.
 */
package com.dorratra.field.spring.ws;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SpringWsUtils
{
	/**
	 * These are compared to Class.getName exactly, so subclasses do not match.
	 */
	private final static String ORG_SPRINGFRAMEWORK_WS_TRANSPORT_HTTP_COMMONS_HTTP_CONNECTION = "org.springframework.ws.transport.http.CommonsHttpConnection";
	private final static String ORG_SPRINGFRAMEWORK_WS_TRANSPORT_HTTP_HTTP_URL_CONNECTION = "org.springframework.ws.transport.http.HttpUrlConnection";

	/**
	 * Only the exact class names match, so a subclass of SaajSoapMessage falls into the
	 * "Unsupported class" exception. A null argument throws NullPointerException.
	 */
	public static String getOperationFromWebServiceMessage(Object webServiceMessageRequest) throws Exception
	{
		if (webServiceMessageRequest.getClass().getName().equals("org.springframework.ws.soap.saaj.SaajSoapMessage"))
		{
			return getOperationNameForSaaj(webServiceMessageRequest);
		}
		else if (webServiceMessageRequest.getClass().getName().equals("org.springframework.ws.soap.axiom.AxiomSoapMessage"))
		{
			return getOperationNameForAxiom(webServiceMessageRequest);
		}
		else
			throw new Exception("Unsupported class: " + webServiceMessageRequest.getClass().getName());
	}

	/**
	 * This dispatches in the same way as getOperationFromWebServiceMessage, with the same
	 * exact-name rule and the same exception for other classes.
	 */
	public static String getNamespaceFromWebServiceMessage(Object webServiceMessageRequest) throws Exception
	{
		if (webServiceMessageRequest.getClass().getName().equals("org.springframework.ws.soap.saaj.SaajSoapMessage"))
		{
			return getNamespaceForSaaj(webServiceMessageRequest);
		}
		else if (webServiceMessageRequest.getClass().getName().equals("org.springframework.ws.soap.axiom.AxiomSoapMessage"))
		{
			return getNamespaceForAxiom(webServiceMessageRequest);
		}
		else
			throw new Exception("Unsupported class: " + webServiceMessageRequest.getClass().getName());
	}

	/**
	 * This first tries the envelope's getSOAPBodyFirstElementLocalName. Only
	 * NoSuchMethodException, meaning the method is not present, triggers the walk body -> first
	 * element -> getLocalName. Any other reflection failure propagates to the caller.
	 */
	private static String getOperationNameForAxiom(Object webServiceMessageRequest) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		Object axiomMessage = invokeMethodOnObject(webServiceMessageRequest,"getAxiomMessage", null, null);
		Object soapEnvelope = invokeMethodOnObject(axiomMessage,"getSOAPEnvelope", null, null);
		Object operationName = null;
		try
		{
			operationName = invokeMethodOnObject(soapEnvelope,"getSOAPBodyFirstElementLocalName", null, null);
		}
		catch (NoSuchMethodException ex)
		{
			Object soapBody = invokeMethodOnObject(soapEnvelope,"getBody", null, null);
			Object element = invokeMethodOnObject(soapBody,"getFirstElement", null, null);
			operationName = invokeMethodOnObject(element,"getLocalName", null, null);
		}
		// A null name, for example from an empty body, makes toString throw NullPointerException.
		return operationName.toString();
	}

	/**
	 * This reads the first child of the SAAJ SOAP body and returns the local part of its QName. If
	 * the first child has no getElementQName method, it retries exactly once with the next child.
	 * A second miss, or an empty iterator, propagates as an exception.
	 */
	private static String getOperationNameForSaaj(Object webServiceMessageRequest) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		Object saajMessage = invokeMethodOnObject(webServiceMessageRequest,"getSaajMessage", null, null);
		Object soapBody = invokeMethodOnObject(saajMessage,"getSOAPBody", null, null);
		Object iterator = invokeMethodOnObject(soapBody,"getChildElements", null, null);
		// An iterator with no elements throws NoSuchElementException from next, which reaches the
		// caller wrapped in InvocationTargetException.
		Object soapBodyElement = invokeMethodOnObject(iterator,"next", null, null);
		Object element;
		try
		{
			element = invokeMethodOnObject(soapBodyElement,"getElementQName", null, null);
		}
		catch (NoSuchMethodException ex)
		{
			// first child has no QName, skip to the next one
			soapBodyElement = invokeMethodOnObject(iterator,"next", null, null);
			element = invokeMethodOnObject(soapBodyElement,"getElementQName", null, null);
		}
		// This is the local part of the QName, without prefix or namespace.
		Object operationName = invokeMethodOnObject(element,"getLocalPart", null, null);
		return operationName.toString();
	}

	/**
	 * This uses the same fallback pattern as the Axiom operation lookup, but here the result is a
	 * namespace object. Its getNamespaceURI string is returned, whichever path produced it.
	 */
	private static String getNamespaceForAxiom(Object webServiceMessageRequest) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		Object axiomMessage = invokeMethodOnObject(webServiceMessageRequest,"getAxiomMessage", null, null);
		Object soapEnvelope = invokeMethodOnObject(axiomMessage,"getSOAPEnvelope", null, null);
		Object namespace = null;
		try
		{
			namespace = invokeMethodOnObject(soapEnvelope,"getSOAPBodyFirstElementNS", null, null);
		}
		catch (NoSuchMethodException exc)
		{
			Object soapBody = invokeMethodOnObject(soapEnvelope,"getBody", null, null);
			Object element = invokeMethodOnObject(soapBody,"getFirstElement", null, null);
			namespace = invokeMethodOnObject(element,"getNamespace", null, null);
		}
		// Both paths must yield an object with a public getNamespaceURI, and a null namespace here
		// throws NullPointerException.
		Object namespaceString = invokeMethodOnObject(namespace,"getNamespaceURI", null, null);
		return namespaceString.toString();
	}

	/**
	 * This uses the same first-child walk and single retry as getOperationNameForSaaj, but returns
	 * the QName's namespace URI.
	 */
	private static String getNamespaceForSaaj(Object webServiceMessageRequest) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		Object saajMessage = invokeMethodOnObject(webServiceMessageRequest,"getSaajMessage", null, null);
		Object soapBody = invokeMethodOnObject(saajMessage,"getSOAPBody", null, null);
		Object iterator = invokeMethodOnObject(soapBody,"getChildElements", null, null);
		Object soapBodyElement = invokeMethodOnObject(iterator,"next", null, null);
		Object element;
		try
		{
			element = invokeMethodOnObject(soapBodyElement,"getElementQName", null, null);
		}
		catch (NoSuchMethodException ex)
		{
			// first child has no QName, skip to the next one
			soapBodyElement = invokeMethodOnObject(iterator,"next", null, null);
			element = invokeMethodOnObject(soapBodyElement,"getElementQName", null, null);
		}
		Object namespace = invokeMethodOnObject(element,"getNamespaceURI", null, null);
		return namespace.toString();
	}

	/**
	 * getMethod finds public methods, including inherited ones. A null paramTypes is treated as no
	 * parameters and null params as no arguments, which is how every call here invokes no-argument
	 * methods. setAccessible lets public methods of non-public implementation classes, such as
	 * iterators, be invoked. Exceptions thrown by the target method arrive wrapped in
	 * InvocationTargetException, and a null o throws NullPointerException.
	 */
	@SuppressWarnings(value = { "all" })
	public static Object invokeMethodOnObject(Object o, String methodName, Class<?>[] paramTypes, Object[] params) throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{

		Class clazz = o.getClass();

		Method method = clazz.getMethod(methodName, paramTypes);
		method.setAccessible(true);
		return method.invoke(o, params);

	}

	/**
	 * getDeclaredMethod only sees methods declared directly on o's runtime class, at any access
	 * level. A method inherited from a superclass therefore gives NoSuchMethodException, which
	 * invokeMethodOnObject would find.
	 */
	@SuppressWarnings(value = { "all" })
	public static Object invokeDeclaredMethodOnObject(Object o,
			String methodName,
			Class<?>[] paramTypes,
			Object[] params) throws NoSuchMethodException, SecurityException, IllegalArgumentException,
					IllegalAccessException, InvocationTargetException
	{

		Class clazz = o.getClass();

		Method method = clazz.getDeclaredMethod(methodName, paramTypes);
		method.setAccessible(true);
		return method.invoke(o, params);

	}
	/**
	 * This returns true only for the exact HttpUrlConnection or CommonsHttpConnection class names,
	 * so any subclass returns false.
	 */
	public static boolean isClientHttpSender(Class<?> c)
	{
		String connClassName = c.getName();
		if (connClassName
				.equals(SpringWsUtils.ORG_SPRINGFRAMEWORK_WS_TRANSPORT_HTTP_HTTP_URL_CONNECTION))
		{
			return true;
		}
		else if (connClassName.
		        equals(SpringWsUtils.ORG_SPRINGFRAMEWORK_WS_TRANSPORT_HTTP_COMMONS_HTTP_CONNECTION))
		{
			return true;
		}
		else
			return false;
	}
}
