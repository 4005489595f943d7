// Stand-in for the EM's translator of simple alert action descriptors (a plain parameter map).
package com.dorratra.introscope.server.enterprise.entity.alertaction;

import com.dorratra.introscope.xml.translation.IXMLTranslator;
import com.dorratra.introscope.xml.translation.XMLTranslator;

public class SimpleAlertActionTranslator implements IXMLTranslator
{
    private final XMLTranslator translator;

    public SimpleAlertActionTranslator(XMLTranslator translator)
    {
        this.translator = translator;
    }
}
