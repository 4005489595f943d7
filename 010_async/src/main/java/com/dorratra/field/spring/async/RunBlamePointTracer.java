/*
 * Starts a frontend trace when an object that was registered in WorkHolder is run, and finishes it
 * only for those runs. ITracer_startTrace registers this tracer as the parameter callback. It then
 * checks for the object's WorkStore and removes it. On a hit it starts the parent trace, tags the
 * root with the application type and transaction provider, and sets a flag in the InvocationData.
 * ITracer_finishTrace reads that flag, so the parent finish runs only where the parent start ran.
 * IInvocationDataParameterCallback_addParameters adds the profile's application name when one is
 * configured.
 */
package com.dorratra.field.spring.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * <p>RunBlamePointTracer class.</p>
 */
public class RunBlamePointTracer extends FrontendTracer implements IInvocationDataParameterCallback
{

    private static final String TRANSACTION_PROVIDER = "Transaction Provider";
    /**
     * Key of the flag stored in InvocationData on a correlated start; finishTrace tests it for
     * non-null to pair each finish with a start.
     */
    private static final String COM_WILY_SPRING_ASYNC_THREADING_THREAD_CORRELATED = "com.dorratra.spring.async.threading.thread.correlated";
    private static final String APPLICATION_NAME = "Application Name";
    private static final String APPLICATION_PROFILE_PROPERTY = "introscope.agent.spring.async.application.name";

    Module module = new Module("SpringAsync");

    /**
     * <p>Constructor for RunBlamePointTracer.</p>
     *
     * @param agent an {@link com.dorratra.introscope.agent.IAgent} object.
     * @param probeConfiguration an {@link com.dorratra.util.properties.AttributeListing} object.
     * @param probeIdentification an {@link com.dorratra.introscope.agent.trace.ProbeIdentification} object.
     * @param traceType an {@link java.lang.Object} object.
     */
    public RunBlamePointTracer(IAgent agent, AttributeListing probeConfiguration, ProbeIdentification probeIdentification, Object traceType)
    {
        super(agent, probeConfiguration, probeIdentification, traceType);
    }

    /** {@inheritDoc} */
    public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map parameters)
    {
        final String appNameInProfile = getAgent().IAgent_getIndexedProperties().getProperty(APPLICATION_PROFILE_PROPERTY);
        if (getAgent().IAgent_getModuleFeedback().isDebugEnabled())
        {
            getAgent().IAgent_getModuleFeedback().debug(module, "Application Name derived from profile in RunBlamePointTracer " + appNameInProfile);
        }
        // A missing profile value adds nothing, so the map never gets an Application Name entry
        // holding null.
        if (appNameInProfile != null)
        {
            parameters.put(APPLICATION_NAME, appNameInProfile);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void ITracer_startTrace(int i, InvocationData invocationData)
    {
        // The callback is set before any check, so it is registered on every invocation,
        // correlated or not.
        invocationData.setParameterCallback(this);
        try
        {
            final Object invocationObject = invocationData.getInvocationObject();
            if(needsToBeReported(invocationObject))
            {
                // The lookup removes the entry, so a second run of the same object is not traced;
                // null covers the entry being removed after the presence check above.
                WorkStore workStore = WorkHolder.lookupWorkItem(invocationObject, getAgent(), true);
                if (workStore != null)
                {
                    super.ITracer_startTrace(i, invocationData);
                    new VirtualStack(getAgent()).addRootParameter("Application Type","Spring-Async");
                    // Only this branch sets the flag, so it marks exactly the runs whose parent
                    // start was called.
                    invocationData.put(COM_WILY_SPRING_ASYNC_THREADING_THREAD_CORRELATED, true);
                    new CorrelationId(workStore.getCorrelationId());
                    getComponentTracer().addRootParameter(TRANSACTION_PROVIDER, "Runnable " + invocationObject.getClass());
                }
            }
        }
        catch (Exception e)
        {
            // Errors are logged and swallowed, so a failure in correlation does not propagate into
            // the traced run.
            getAgent().IAgent_getModuleFeedback().error(module, "Error getting Thread correlation information: " + e.getMessage());
            getAgent().IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
        }
    }

    protected boolean needsToBeReported(Object invocationObject)
    {
    	return WorkHolder.isRegisteredRunnable(invocationObject, getAgent());
    }

    /** {@inheritDoc} */
    @Override
    public void ITracer_finishTrace(int i, InvocationData invocationData)
    {
        // Runs that found no WorkStore never set the flag, so they skip the parent finish just as
        // they skipped the parent start.
        if(invocationData.get(COM_WILY_SPRING_ASYNC_THREADING_THREAD_CORRELATED) != null)
        {
            super.ITracer_finishTrace(i,invocationData);
        }
    }
}
