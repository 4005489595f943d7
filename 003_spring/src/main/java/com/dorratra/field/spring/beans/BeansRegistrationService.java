/*
 * Agent service that starts Spring bean detection: it reads the correlation switches first, then
 * adds a BeanDetector to the agent's common heartbeat so its execute method processes the queued
 * definitions.
 */
package com.dorratra.field.spring.beans;

import com.dorratra.field.spring.SpringUtils;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;

import java.util.Map;

public class BeansRegistrationService implements IAgentService {

    public int IAgentService_getServiceVersion() {
        return 2;
    }

    public void IAgentService_startService(IAgent inAgent, Map inParams) throws Exception {
        SpringUtils.initProperties(inAgent);
        BeanDetector beanDetector = new BeanDetector(inAgent);
        inAgent.IAgent_getCommonHeartbeat().addBehavior(beanDetector, "Spring Bean Detector", true, 60000L, false);
    }
}
