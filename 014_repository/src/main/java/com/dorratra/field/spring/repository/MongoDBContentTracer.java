/*
 * A Mongo backend tracer that hands start and finish straight to BackendTracer. Its only added
 * work is running the clamp configuration setup whenever an instance is built.
 */
package com.dorratra.field.spring.repository;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.util.properties.AttributeListing;

public class MongoDBContentTracer extends BackendTracer {

    final IAgent fAgent;

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        super.ITracer_finishTrace(tracerIndex, data);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        super.ITracer_startTrace(tracerIndex, data);
    }

    public MongoDBContentTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        fAgent = agent;
        // Each tracer calls init, but only the first call registers the clamp property. Before any
        // tracer exists, the formatter reads a clamp of zero.
        MongoClampConfiguration.init(fAgent);
    }
}
