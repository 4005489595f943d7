// Stand-in for the Workstation's layout row: a title and the component shown beside it.
package com.dorratra.ui.swing.layout;

import javax.swing.JComponent;

public class TitleComponentPair
{
    private final String title;

    private final JComponent component;

    public TitleComponentPair(String title, JComponent component)
    {
        this.title = title;
        this.component = component;
    }

    public String getTitle()
    {
        return title;
    }

    public JComponent getComponent()
    {
        return component;
    }
}
