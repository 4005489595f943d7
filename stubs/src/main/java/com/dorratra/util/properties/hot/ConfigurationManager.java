// Stand-in for the agent's hot configuration: a registered property gets the profile's value (the
// system property of its key) or its default at once, and every later change.
package com.dorratra.util.properties.hot;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationManager
{
    private final List<ConfigurationProperty> properties = new CopyOnWriteArrayList<ConfigurationProperty>();

    public void add(ConfigurationProperty property, boolean notifyNow)
    {
        properties.add(property);
        String value = System.getProperty(property.key);
        property.set(value == null ? property.defaultValue : property.parse(value));
    }

    /** A hot change: every property registered under the key gets the new value. */
    public void change(String key, String value)
    {
        for (ConfigurationProperty property : properties)
        {
            if (property.key.equals(key))
            {
                property.set(property.parse(value));
            }
        }
    }
}
