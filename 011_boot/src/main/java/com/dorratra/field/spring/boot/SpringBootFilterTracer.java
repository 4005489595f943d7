/*
 * Supplies the Spring Boot-derived application name to the agent's application-name mechanism. It
 * stays shut off until SpringBootCache has received an application object. The cache's "undefined"
 * placeholder is turned into null, so no name is reported from this tracer.
 */
package com.dorratra.field.spring.boot;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.ApplicationNameTracer;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Returns positive value for Spring Boot applications.
 *
 */
public class SpringBootFilterTracer
	extends ApplicationNameTracer
{
	
	Module module = new Module ("SpringBoot");

	public SpringBootFilterTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object invocationContext)
	{
		super(agent, parameters, probeIdentification, invocationContext);
	}

	@Override
	public boolean ITracerFactory_isShutoff()
	{
		// Shutoff follows the cache flag, so this tracer starts acting only after
		// SpringApplicationCreationTracer has recorded an application.
		if (SpringBootCache.isSpringBootContainer())
		{
			return false;
		}
		return true;
	}

	@Override
	public String setApplicationName()
	{
		if (SpringBootCache.isSpringBootContainer())
		{
			String name = SpringBootCache.analyzeApplicationName();
			if (this.getAgent().IAgent_getModuleFeedback().isDebugEnabled())
			{
				this.getAgent().IAgent_getModuleFeedback().debug(module, "Derived Application Name in SpringBootFilterTracer from cache is " + name);
			}
			// Must match the placeholder that SpringBootCache returns. That constant is private
			// there, so the literal is repeated here.
			if ("undefined".equals(name))
			{
				return null;
			}
			else
			{
				return name;
			}
		}
		return null;
	}
}
