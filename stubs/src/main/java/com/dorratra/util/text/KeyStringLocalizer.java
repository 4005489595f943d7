// Stand-in for the hosts' string localizer: the hosts' message texts are not ours to write, so a
// key is returned as it is, followed by its arguments.
package com.dorratra.util.text;

public class KeyStringLocalizer implements IStringLocalizer
{
    public String IStringLocalizer_getLocalizedString(String key)
    {
        return key;
    }

    public String IStringLocalizer_getFormattedLocalizedString(String key, Object... args)
    {
        StringBuilder text = new StringBuilder(key);
        for (Object arg : args)
        {
            text.append(' ').append(arg);
        }
        return text.toString();
    }
}
