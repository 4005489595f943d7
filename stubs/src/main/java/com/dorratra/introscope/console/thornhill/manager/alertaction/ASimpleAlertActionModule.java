// Stand-in for the Workstation's alert action module: its name and a new editor for each use.
package com.dorratra.introscope.console.thornhill.manager.alertaction;

import java.util.Locale;

public abstract class ASimpleAlertActionModule
{
    public abstract AAlertActionEditor getEditor();

    public abstract String getLocalizedName(Locale locale);
}
