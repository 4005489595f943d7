// Stand-in for the EM's localizable message: a key and its arguments, rendered by the localizer.
package com.dorratra.util.text;

public class LocalizableMessage implements ILocalizableMessage
{
    private final String key;
    private final Object[] args;

    public LocalizableMessage(String key, Object... args)
    {
        this.key = key;
        this.args = args;
    }

    public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer)
    {
        if (args.length == 0)
        {
            return localizer.IStringLocalizer_getLocalizedString(key);
        }
        return localizer.IStringLocalizer_getFormattedLocalizedString(key, args);
    }
}
