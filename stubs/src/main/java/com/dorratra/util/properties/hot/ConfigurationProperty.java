// Stand-in for the agent's hot configuration property: set is called with the parsed value at
// registration and on every later change.
package com.dorratra.util.properties.hot;

public abstract class ConfigurationProperty
{
    final String key;
    final Object defaultValue;

    ConfigurationProperty(String key, Object defaultValue)
    {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public void set(Object newValue)
    {
    }

    abstract Object parse(String text);
}
