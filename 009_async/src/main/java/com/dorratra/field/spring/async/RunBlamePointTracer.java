package com.dorratra.field.spring.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * 
 * This class is used to compare against the WorkHolder store when a blame point hits and it has
 * been stored has a runnable in the WorkHolder.  If the runnable being blamed is in the 
 * WorkHolder it gets reported on and the correlation id from its WorkStore is attached.
 *
 */
public class RunBlamePointTracer extends FrontendTracer implements IInvocationDataParameterCallback {

	private static final String TRANSACTION_PROVIDER = "Transaction Provider";

	private static final String COM_WILY_SPRING_ASYNC_THREADING_THREAD_CORRELATED = "com.dorratra.spring.async.threading.thread.correlated";

	private static final String APPLICATION_NAME = "Application Name";

	private static final String APPLICATION_PROFILE_PROPERTY = "introscope.agent.spring.async.application.name";
	private IModuleFeedbackChannel log; 
	private static final Module module = new Module("SpringAsync");
	public RunBlamePointTracer(IAgent agent, AttributeListing paramSet, ProbeIdentification probeInfo, Object dummy) {
		super(agent, paramSet, probeInfo, dummy);
		log = agent.IAgent_getModuleFeedback();
	}
	
	@Override
	/*
	 * This is invoked before ITracer_startTrace to add additional parameters to the Agent Blame Pointe
	 * In our case we took the application naming convention
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map parameters)
	{
		String appName = null;
		if (parameters != null)
			appName = (String) parameters.get(APPLICATION_NAME);
		if (appName == null || "application".equals(appName))
		{
			appName = this.getAgent().IAgent_getIndexedProperties().getProperty(APPLICATION_PROFILE_PROPERTY);
			if (log.isDebugEnabled(module)) {
				log.debug(module, "Application Name derived from profile in RunBlamePointTracer " + appName);
			}
			if (appName != null && parameters != null) {
				parameters.put(APPLICATION_NAME, appName);
			}
		}
	}

	/**
	 * For registered runnables that have a stored work item, starts the frontend trace and
	 * integrates the correlation id from the WorkStore to attach it to the actual 
	 * invocation data.
	 *
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		data.setParameterCallback(this);
		try {
			Object obj = data.getInvocationObject();
			if (log.isTraceEnabled(module)) {
				log.trace(module, "ITracer_startTrace " + data);
			}
			if (needsToBeReported(obj)) {
				WorkStore workStore = WorkHolder.lookupWorkItem(obj,getAgent(),true);
				if (workStore != null) {
					super.ITracer_startTrace(tracerIndex, data);
					VirtualStack vs = new VirtualStack(getAgent());
					vs.addRootParameter("Application Type", "Spring-Async");
					data.put(COM_WILY_SPRING_ASYNC_THREADING_THREAD_CORRELATED, true);
					new CorrelationId(workStore.getCorrelationId());
					this.getComponentTracer().addRootParameter(TRANSACTION_PROVIDER, "Runnable " + obj.getClass());
					if (log.isTraceEnabled(module)) {
						log.trace(module, "ITracer_startTrace" + workStore.getCorrelationId() + " reported");
					}
				}
			} else {
				if (log.isTraceEnabled(module)) {
					log.trace(module, "ITracer_startTrace not reported " + data);
				}
			}
		} catch (Exception e) {
			log.error(module,"Error getting Thread correlation information: " + e.getMessage());
			log.debug(module, e.getMessage(), e);
		}
	}


	/**
	 * Only registered runnables can be reported
	 *
	 */
	protected boolean needsToBeReported(Object obj) {
		return WorkHolder.isRegisteredRunnable(obj, this.getAgent());
	}

	/**
	 * If the start was marked as correlated to then the superclass finish gets invoked
	 *
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		if (data.get(COM_WILY_SPRING_ASYNC_THREADING_THREAD_CORRELATED) != null) {
			super.ITracer_finishTrace(tracerIndex, data);
			if (log.isTraceEnabled(module)) {
				log.trace(module, "ITracer_finishTrace correlated " + data);
			} 
		} else {
			if (log.isTraceEnabled(module)) {
				log.trace(module, "ITracer_finishTrace not correlated " + data);
			} 
		}
	}


	public boolean ITracerFactory_isShutoff() {
		if (SpringAsyncClampConfiguration.isSpringAsyncMonitoringEnabled() )
		{
			return false;
		} else {
			return true;
		}
	}

}
