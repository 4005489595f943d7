// Stand-in for the Workstation's generic services handed to an editor: they give the localizer.
package com.dorratra.ui;

import com.dorratra.util.text.IStringLocalizer;

public interface IGenericServices
{
    IStringLocalizer IGenericServices_getStringLocalizer();
}
