// Stand-in for the EM's localizable message: a message text that a string localizer renders.
package com.dorratra.util.text;

public interface ILocalizableMessage
{
    String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer);
}
