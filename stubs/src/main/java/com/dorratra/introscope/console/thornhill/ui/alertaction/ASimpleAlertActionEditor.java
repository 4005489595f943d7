// Stand-in for the Workstation's editor of a simple alert action (a map of string parameters).
// The console calls initUI first, then loads the parameter map into the panel and saves it back
// through the public entry points below.
package com.dorratra.introscope.console.thornhill.ui.alertaction;

import com.dorratra.introscope.console.thornhill.manager.alertaction.AAlertActionEditor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;

import java.util.Map;

public abstract class ASimpleAlertActionEditor extends AAlertActionEditor
{
    protected abstract String getAlertActionKey();

    protected abstract Map<String, String> getParametersFromPanel() throws ESEDescriptorException;

    protected abstract void syncPanelState(Map<String, String> parameters);

    public final void loadParameters(Map<String, String> parameters)
    {
        syncPanelState(parameters);
    }

    public final Map<String, String> saveParameters() throws ESEDescriptorException
    {
        return getParametersFromPanel();
    }

    public final String getActionKey()
    {
        return getAlertActionKey();
    }
}
