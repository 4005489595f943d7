// Stand-in for the agent's probe settings, as read from its directives: the metric name template,
// the name formatter class and the tracer parameters.
package com.dorratra.util.properties;

import java.util.HashMap;
import java.util.Map;

public class AttributeListing
{
    private final String metricNameTemplate;
    private final String nameFormatterClass;
    private final Map<String, String> parameters = new HashMap<String, String>();

    /** Parameters are given as name, value, name, value... */
    public AttributeListing(String metricNameTemplate, String nameFormatterClass, String... parameters)
    {
        this.metricNameTemplate = metricNameTemplate;
        this.nameFormatterClass = nameFormatterClass;
        for (int i = 0; i + 1 < parameters.length; i += 2)
        {
            this.parameters.put(parameters[i], parameters[i + 1]);
        }
    }

    public String getMetricNameTemplate()
    {
        return metricNameTemplate;
    }

    public String getNameFormatterClass()
    {
        return nameFormatterClass;
    }

    public String getParameter(String name)
    {
        return parameters.get(name);
    }
}
