// Stand-in for the agent's tracer base: one tracer per probe, with the probe's settings
// (metric name template, name formatter, tracer parameters).
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.DataAccumulatorFactory;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactoryHC
{
    private final IAgent agent;
    private final AttributeListing attributes;
    private INameFormatter formatter;

    protected ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing attributes, ProbeIdentification probe, Object sample)
    {
        this.agent = agent;
        this.attributes = attributes;
    }

    public abstract void ITracer_startTrace(int index, InvocationData data);

    public abstract void ITracer_finishTrace(int index, InvocationData data);

    public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();

    public abstract boolean ITracerFactory_isShutoff();

    public abstract void doOnStartTrace(int index, IStackElement element, ITransactionElement transactionElement);

    public abstract void doOnEndTrace(int index, IStackElement element, ITransactionElement transactionElement);

    protected abstract void doOnAbortedTransactionEndTrace(int index, IStackElement element);

    public IAgent getAgent()
    {
        return agent;
    }

    public IModuleFeedbackChannel getModuleFeedback()
    {
        return agent.IAgent_getModuleFeedback();
    }

    public DataAccumulatorFactory getDataAccumulatorFactory()
    {
        return agent.IAgent_getDataAccumulatorFactory();
    }

    public String getParameter(String name)
    {
        return attributes.getParameter(name);
    }

    /** The metric name template passed through the probe's name formatter. */
    public String formatParameterizedName(InvocationData data)
    {
        String template = attributes.getMetricNameTemplate();
        if (attributes.getNameFormatterClass() == null)
        {
            return template;
        }
        synchronized (this)
        {
            if (formatter == null)
            {
                try
                {
                    formatter = (INameFormatter) Class.forName(attributes.getNameFormatterClass())
                        .getConstructor(IAgent.class).newInstance(agent);
                }
                catch (Exception e)
                {
                    getModuleFeedback().error("Cannot create name formatter " + attributes.getNameFormatterClass() + ": " + e);
                    return template;
                }
            }
        }
        return formatter.INameFormatter_format(template, data);
    }

    /** The formatted name without its metric part. */
    public String formatParameterizedResource(InvocationData data)
    {
        String name = formatParameterizedName(data);
        int metric = name.lastIndexOf(':');
        return metric < 0 ? name : name.substring(0, metric);
    }
}
