// Stand-in for the agent's profile: its properties are the JVM's system properties.
package com.dorratra.util.properties;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

public class IndexedProperties
{
    public String getProperty(String key)
    {
        return System.getProperty(key);
    }

    public boolean safeGetBooleanProperty(String key, boolean defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer)
    {
        String value = getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
