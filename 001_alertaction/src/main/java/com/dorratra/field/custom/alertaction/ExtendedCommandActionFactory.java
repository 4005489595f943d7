/*
 * Supplies the server with a new ExtendedCommandAction bound to the tracked action that holds its
 * descriptor. It uses the generic simple-action translator to convert that descriptor to and from
 * XML.
 */
package com.dorratra.field.custom.alertaction;

import com.dorratra.introscope.server.enterprise.entity.alertaction.AAlertAction;
import com.dorratra.introscope.server.enterprise.entity.alertaction.AServerAlertActionFactory;
import com.dorratra.introscope.server.enterprise.entity.alertaction.SimpleAlertActionTranslator;
import com.dorratra.introscope.server.enterprise.entity.alertaction.TrackedAlertAction;
import com.dorratra.introscope.xml.translation.IXMLTranslator;
import com.dorratra.introscope.xml.translation.XMLTranslator;

/** 
 * Factory to create a particular alarm. The Alarm is instantiated with a tracked
 * alarm which includes the alarm's descriptor.
 */
public class ExtendedCommandActionFactory extends AServerAlertActionFactory
{
    /**
     * Each call builds a fresh action; none is cached here.
     */
    public AAlertAction createAlertAction(TrackedAlertAction owningTrackedAlertAction)
    {
        return new ExtendedCommandAction(owningTrackedAlertAction);
    }

    protected IXMLTranslator createXMLTranslator(XMLTranslator translator) 
    {
        return new SimpleAlertActionTranslator(translator);
    }
}
