/*
 * Agent service whose start hands the agent to AMQPClampConfiguration.init, which sets up the
 * queue metric clamp and registers its hot property.
 */
package com.dorratra.field.spring.amqp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;

import java.util.Map;

public class SpringAMQPUtilService implements IAgentService {
	public int IAgentService_getServiceVersion() {
		return 2;
	}

	public void IAgentService_startService(IAgent agent, Map map) throws Exception {
		AMQPClampConfiguration.init(agent);
	}
}
