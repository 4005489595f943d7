// Stand-in for the agent's invocation data: one hit of a probe (the probed object, its
// parameters, what it threw) with the values the tracers keep for it.
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.transactiontrace.Transaction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class InvocationData implements IStackElement
{
    private final ProbeInformation probeInformation;
    private final Object invocationObject;
    private final Object[] parameters;
    private final Throwable thrown;
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<Integer, Transaction.Component> components = new HashMap<Integer, Transaction.Component>();
    private IInvocationDataParameterCallback parameterCallback;
    private ServletSupportClass servletSupport;

    /** One probe hit: the probed object and parameters and, at finish, what the call threw. */
    public InvocationData(ProbeIdentification probe, Object invocationObject, Object[] parameters, Throwable thrown)
    {
        this.probeInformation = new ProbeInformation(probe);
        this.invocationObject = invocationObject;
        this.parameters = parameters;
        this.thrown = thrown;
    }

    public Object getInvocationObject()
    {
        return invocationObject;
    }

    public Object getInvocationParameterAsObject(int index)
    {
        return parameters[index];
    }

    public int getInvocationParameterCount()
    {
        return parameters == null ? 0 : parameters.length;
    }

    public boolean hasInvocationParametersAvailable()
    {
        return parameters != null;
    }

    public boolean hasInvocationThrownException()
    {
        return thrown != null;
    }

    public Throwable getInvocationThrownException()
    {
        return thrown;
    }

    public ProbeInformation getProbeInformation()
    {
        return probeInformation;
    }

    public Object get(String key)
    {
        return values.get(key);
    }

    public void put(String key, Object value)
    {
        values.put(key, value);
    }

    public void setComponentNameAt(String name, int index)
    {
        Transaction.Component component = components.get(index);
        if (component != null)
        {
            component.name = name;
        }
    }

    public Transaction.Component getComponentAt(int index)
    {
        return components.get(index);
    }

    public void setComponentAt(Transaction.Component component, int index)
    {
        if (component == null)
        {
            components.remove(index);
        }
        else
        {
            components.put(index, component);
        }
    }

    public void clearComponents()
    {
        components.clear();
    }

    public boolean hasServletSupport()
    {
        return servletSupport != null;
    }

    public ServletSupportClass getServletSupport()
    {
        return servletSupport;
    }

    public void setServletSupport(ServletSupportClass servletSupport)
    {
        this.servletSupport = servletSupport;
    }

    public void setParameterCallback(IInvocationDataParameterCallback callback)
    {
        parameterCallback = callback;
    }

    public boolean isParameterCallbackInitialized()
    {
        return parameterCallback != null;
    }

    public IInvocationDataParameterCallback getParameterCallback()
    {
        return parameterCallback;
    }

    public String toString()
    {
        ProbeIdentification probe = probeInformation.getProbeIdentification();
        return "InvocationData[" + probe.getRuntimeFullClassName() + "." + probe.getProbeMethodName()
            + " on " + invocationObject + " with " + Arrays.toString(parameters) + "]";
    }

    /** What the agent knows of the servlet request of a probe hit. */
    public static class ServletSupportClass
    {
        public Object request;
        public Object servletParametersMap;
    }
}
