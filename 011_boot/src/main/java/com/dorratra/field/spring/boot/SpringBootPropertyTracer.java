/*
 * When the traced method finishes, its first argument is treated as a Spring environment. The
 * tracer reads spring.application.name and the active profiles from it by reflection and stores
 * both in SpringBootCache for name derivation. Each trace start publishes the extension's version
 * as a constant string metric. The factory is never shut off.
 */
package com.dorratra.field.spring.boot;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Gets called with a Spring environment as first parameter. Extracts spring.application.name property, and stores
 * spring boot application name in {@link SpringBootCache}.
 * 
 *
 */
public class SpringBootPropertyTracer
	extends ASingleInstanceTracerFactoryHC
{
	private static final String SPRING_APPLICATION_NAME = "spring.application.name";
	private IAgent agent;

	public SpringBootPropertyTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		this.agent = agent;
	}

	@Override
	public void ITracer_finishTrace(int transactionTraceId, InvocationData invocationData)
	{
		Module module = new Module("SpringBoot");
		Object environment = null;
		
		// With a null first argument nothing is read, and the cache keeps its earlier values.
		environment = invocationData.getInvocationParameterAsObject(0);

		if (environment != null)
		{
			try
			{
				// Reflective call of getProperty(String). A missing method or a non-String result
				// throws, and control jumps to the catch below.
				String applicationName = (String)ReflectionUtils.invokeMethodOnObject(environment, "getProperty", new String[] { String.class.getName() },
						new Object[] { SPRING_APPLICATION_NAME }, true, this.agent.IAgent_getModuleFeedback());
				agent.IAgent_getModuleFeedback().debug(module, SPRING_APPLICATION_NAME + ": " + applicationName);

				// A null property leaves any previously cached name in place, rather than clearing
				// it.
				if (applicationName != null)
				{
					SpringBootCache.setApplicationName(applicationName);
				}
				// Profiles are always stored, even when empty, so a later call with no active
				// profiles replaces an earlier suffix.
				String profileString = "";
				String[] profiles = (String[])ReflectionUtils.invokeMethodOnObject(environment, "getActiveProfiles", true, this.getModuleFeedback());
				if (profiles != null && profiles.length != 0)
				{
					StringBuilder sb = new StringBuilder();
					// Joins the profiles with "-" placed only between entries: {"dev","eu"} gives
					// "dev-eu", and {"dev"} gives "dev".
					for (int i = 0; i < profiles.length; ++i)
					{
						String profile = profiles[i];
						sb.append(profile);
						if (i < profiles.length - 1)
						{
							sb.append("-");
						}
					}
					profileString = sb.toString();
				}
				SpringBootCache.setProfiles(profileString);
			}
			catch (Exception e)
			{
				// Any reflection or cast failure is logged, and the trace continues. If
				// getProperty fails, the profiles are not updated either.
				agent.IAgent_getModuleFeedback().debug(module, e.getMessage(), e);
				agent.IAgent_getModuleFeedback().error(module, "Error executing SpringBootPropertyTracer : " + e.getMessage());
			}
		}
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int transactionTraceId, IStackElement intervalElement)
	{

	}

	@Override
	public void doOnEndTrace(int transactionTraceId, IStackElement intervalElement, ITransactionElement transactionElement)
	{

	}

	@Override
	public void doOnStartTrace(int transactionTraceId, IStackElement intervalElement, ITransactionElement transactionElement)
	{

	}

	@Override
	public void ITracer_startTrace(int transactionTraceId, InvocationData invocationData)
	{
		// Registers the version as a constant string metric on every trace start.
		this.getDataAccumulatorFactory().safeGetStringConstantDataAccumulator("Agent Stats|Sustainability|Extensions|Spring Supportability:Spring Boot Monitoring Version", SpringBootCache.SPRINGBOOTPACKAGEVERSION);
	}

	@Override
	public boolean ITracerFactory_isShutoff()
	{
		// Never shut off, so every traced environment call can update the cache.
		return false;
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

}
