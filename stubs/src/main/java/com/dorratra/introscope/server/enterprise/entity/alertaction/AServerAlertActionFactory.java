// Stand-in for the EM's alert action factory base: the EM makes one factory per action type.
package com.dorratra.introscope.server.enterprise.entity.alertaction;

import com.dorratra.introscope.xml.translation.IXMLTranslator;
import com.dorratra.introscope.xml.translation.XMLTranslator;

public abstract class AServerAlertActionFactory
{
    /**
     * Makes a new action for the tracked action each time it is called.
     */
    public abstract AAlertAction createAlertAction(TrackedAlertAction owningTrackedAlertAction);

    /**
     * The translator that persists the action type's descriptor.
     */
    protected abstract IXMLTranslator createXMLTranslator(XMLTranslator translator);
}
