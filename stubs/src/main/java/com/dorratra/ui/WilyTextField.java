// Stand-in for the Workstation's text field: a plain JTextField.
package com.dorratra.ui;

import javax.swing.JTextField;

public class WilyTextField extends JTextField
{
    public WilyTextField(IGenericServices services, int columns)
    {
        super(columns);
    }
}
