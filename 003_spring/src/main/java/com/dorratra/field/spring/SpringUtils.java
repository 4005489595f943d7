/*
 * Shared static helpers for the Spring monitoring code: a metric-name character set, reflective
 * method invocation, access to the agent, and four correlation switches read from agent
 * properties. The switches are plain static fields that stay false until initProperties runs, so
 * the service start path calls initProperties before anything reads them.
 */
package com.dorratra.field.spring;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SpringUtils {
    
    private static final String COM_WILY_INTROSCOPE_AGENT_HTTPHEADERINSERTION_ENABLED = "com.dorratra.introscope.agent.httpheaderinsertion.enabled";
    private static final String COM_WILY_INTROSCOPE_AGENT_HTTPHEADERREAD_ENABLED = "com.dorratra.introscope.agent.httpheaderread.enabled";
    private static final String COM_WILY_INTROSCOPE_AGENT_JMSHEADERINSERTION_ENABLED = "com.dorratra.introscope.agent.jmsheaderinsertion.enabled";
    private static final String COM_WILY_INTROSCOPE_AGENT_JMSHEADERREAD_ENABLED = "com.dorratra.introscope.agent.jmsheaderread.enabled";
    
    /**
     * ':' and '|' are the separators used in the metric names this package builds, such as
     * "Spring|Bean Detection:Skipped Beans", and '_' is passed below as their replacement.
     */
    public static final char[] kIllegalResourceChars = new char[] { ':', '|' };
    public static final String CORID = "CorID";
    public static final String VERSION = "3.3";
    private static boolean httpInsertion;
    private static boolean httpHeaderRead;
    private static boolean jmsHeaderInsertion;
    private static boolean jmsHeaderRead;
    
    public static String formatToBeResourceSafe(String value) {
        return StringUtils.replaceIllegalChars(value, kIllegalResourceChars, '_');
    }
    
    public static Object invokeMethodOnObject(Object object, String methodName, Class[] parameterTypes, Object[] args)
        throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException,
        InvocationTargetException {
        // A null object fails here with a NullPointerException before any lookup.
        Class clazz = object.getClass();
        // Only public methods, inherited ones included, are found, matched on exact parameter
        // types; no match throws NoSuchMethodException.
        Method method = getMethod(clazz, methodName, parameterTypes);
        // Needed when the public method is declared in a non-public class, where invoke would
        // otherwise throw IllegalAccessException.
        method.setAccessible(true);
        // An exception thrown by the target method reaches the caller wrapped in
        // InvocationTargetException.
        return method.invoke(object, args);
    }
    
    private static Method getMethod(Class clz, String methodName, Class[] parameterTypes) throws NoSuchMethodException,
        SecurityException, IllegalArgumentException {
        return clz.getMethod(methodName, parameterTypes);
    }
    
    public static IAgent getAgent() throws AgentNotAvailableException {
        return AgentShim.getAgent();
    }

    public static void initProperties(IAgent agent) {
        // Each switch is read with a default of true, and the agent's feedback and localizer are
        // passed along for reporting.
        httpInsertion = agent.IAgent_getIndexedProperties().safeGetBooleanProperty(COM_WILY_INTROSCOPE_AGENT_HTTPHEADERINSERTION_ENABLED, true, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
        httpHeaderRead = agent.IAgent_getIndexedProperties().safeGetBooleanProperty(COM_WILY_INTROSCOPE_AGENT_HTTPHEADERREAD_ENABLED, true, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
        jmsHeaderInsertion = agent.IAgent_getIndexedProperties().safeGetBooleanProperty(COM_WILY_INTROSCOPE_AGENT_JMSHEADERINSERTION_ENABLED, true, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
        jmsHeaderRead = agent.IAgent_getIndexedProperties().safeGetBooleanProperty(COM_WILY_INTROSCOPE_AGENT_JMSHEADERREAD_ENABLED, true, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
    }
    
    public static boolean correlationHttpInsertionEnabled() {
        return httpInsertion;
    }
    
    public static boolean correlationHttpReadEnabled() {
        return httpHeaderRead;
    }
    
    public static boolean correlationJmsInsertionEnabled() {
        return jmsHeaderInsertion;
    }
    
    public static boolean correlationJmsReadEnabled() {
        return jmsHeaderRead;
    }
    
}
