package com.dorratra.field.spring.async;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;

import java.util.Map;

/**
 * This service will be executed at startup of the agent and initialize the
 * Spring async configuration properties, including the thread clamp value.
 *
 */
public class SpringUtilityService implements IAgentService {
	/**
	 * Returns the version of the service interface for the Agent service.
	 * 
	 * @return the service interface version
	 */
	public int IAgentService_getServiceVersion() {
		return 2;
	}

	/**
	 * Initializes and starts the service.
	 * 
	 * @param agent
	 *            the instance of the Agent that is invoking the service
	 * @param serviceProperties
	 *            the arguments including properties configured by the user in a
	 *            configuration file
	 * @throws Exception
	 */
	public void IAgentService_startService(final IAgent agent, Map serviceProperties) throws Exception {
		//Register the clamp and monitoring configuration properties
		SpringAsyncClampConfiguration.init(agent);
	}
	
}
