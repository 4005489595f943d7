// Stand-in for the Workstation's layout factory: one row per pair, the title (plain text, shown
// as it is) on the left and its component on the right.
package com.dorratra.ui.swing.layout;

import com.dorratra.util.text.IStringLocalizer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class TitleComponentPairsPanelFactory
{
    public static JPanel getDefaultTitleComponentPairsPanel(TitleComponentPair[] pairs, IStringLocalizer localizer)
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 4, 2, 4);
        for (int row = 0; row < pairs.length; row++)
        {
            c.gridy = row;
            c.gridx = 0;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.NORTHEAST;
            panel.add(new JLabel(pairs[row].getTitle()), c);
            c.gridx = 1;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.NORTHWEST;
            panel.add(pairs[row].getComponent(), c);
        }
        return panel;
    }
}
