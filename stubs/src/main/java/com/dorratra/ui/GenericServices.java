// Stand-in for the Workstation's generic services: the localizer returns a key as it is (the
// Workstation's texts are not ours to write).
package com.dorratra.ui;

import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.KeyStringLocalizer;

public class GenericServices implements IGenericServices
{
    private final IStringLocalizer localizer = new KeyStringLocalizer();

    public IStringLocalizer IGenericServices_getStringLocalizer()
    {
        return localizer;
    }
}
