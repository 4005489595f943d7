// Stand-in for the hosts' string localizer.
package com.dorratra.util.text;

public interface IStringLocalizer
{
    String IStringLocalizer_getLocalizedString(String key);

    String IStringLocalizer_getFormattedLocalizedString(String key, Object... args);
}
