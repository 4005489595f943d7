// Stand-in for the Workstation's alert action editor: it builds the panel the console shows.
package com.dorratra.introscope.console.thornhill.manager.alertaction;

import com.dorratra.ui.IGenericServices;

import javax.swing.JPanel;

public abstract class AAlertActionEditor
{
    public abstract JPanel initUI(IGenericServices genericServices);
}
