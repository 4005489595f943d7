// Stand-in for the agent's boolean hot property.
package com.dorratra.util.properties.hot;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

public class BooleanConfigurationProperty extends ConfigurationProperty
{
    public BooleanConfigurationProperty(String key, Boolean defaultValue, IModuleFeedbackChannel feedback, Module module,
                                        IStringLocalizer localizer)
    {
        super(key, defaultValue);
    }

    Object parse(String text)
    {
        return Boolean.valueOf(text.trim());
    }
}
