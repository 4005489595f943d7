// Stand-in for the agent's transformer administration: hands out the dynamic instrumentation
// transformer.
package com.dorratra.introscope.agent.transformer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.DynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;

public class TransformerAdministrator
{
    private final IDynamicInstrumentationTransformer transformer;

    public TransformerAdministrator(IAgent agent)
    {
        transformer = new DynamicInstrumentationTransformer(agent);
    }

    public IDynamicInstrumentationTransformer getDynamicInstrumentationTransformer()
    {
        return transformer;
    }
}
