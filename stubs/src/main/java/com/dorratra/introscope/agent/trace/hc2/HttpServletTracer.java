// Stand-in for the agent's servlet frontend tracer: reads the javax.servlet request in parameter
// 0 and adds its servlet values to the frontend's parameters.
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class HttpServletTracer extends FrontendTracer implements IInvocationDataParameterCallback
{
    public HttpServletTracer(IAgent agent, AttributeListing attributes, ProbeIdentification probe, Object sample)
    {
        super(agent, attributes, probe, sample);
    }

    public void ITracer_startTrace(int index, InvocationData data)
    {
        if (!data.isParameterCallbackInitialized())
        {
            data.setParameterCallback(this);
        }
        super.ITracer_startTrace(index, data);
    }

    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
    {
        if (data.hasServletSupport() && data.getServletSupport().servletParametersMap != null)
        {
            parameters.putAll((Map) data.getServletSupport().servletParametersMap);
        }
    }

    /** Reads the request's URI (without its query) and the name of its servlet context. */
    public void setServletSupport(String charEncoding, IAgent agent, InvocationData data)
    {
        InvocationData.ServletSupportClass support = new InvocationData.ServletSupportClass();
        Object request = data.getInvocationParameterCount() > 0 ? data.getInvocationParameterAsObject(0) : null;
        try
        {
            HttpServletLazyMap map = new HttpServletLazyMap();
            map.put("Normalized URL", request.getClass().getMethod("getRequestURI").invoke(request));
            Object context = request.getClass().getMethod("getServletContext").invoke(request);
            map.put("Application Name", context.getClass().getMethod("getServletContextName").invoke(context));
            support.request = request;
            support.servletParametersMap = map;
        }
        catch (Exception e)
        {
            agent.IAgent_getModuleFeedback().debug("No servlet request in " + data + ": " + e);
        }
        data.setServletSupport(support);
    }
}
