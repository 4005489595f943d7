// Stand-in for the agent's integer hot property.
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

public class IntegerConfigurationProperty extends ConfigurationProperty
{
    public IntegerConfigurationProperty(String key, int defaultValue, String description, String unit, boolean hot, boolean logged,
                                        IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
    {
        super(key, defaultValue);
    }

    Object parse(String text)
    {
        return Integer.valueOf(text.trim());
    }
}
