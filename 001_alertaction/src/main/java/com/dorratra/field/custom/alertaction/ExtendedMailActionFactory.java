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
public class ExtendedMailActionFactory extends AServerAlertActionFactory
{
    /**
     * Produces SpecialSendSMTPMailAction, which reports its action name as ExtendedMailAction.
     */
    public AAlertAction createAlertAction(TrackedAlertAction owningTrackedAlertAction)
    {
        return new SpecialSendSMTPMailAction(owningTrackedAlertAction);
    }
    
    /*
     * Translates a descriptor to XML and back
     */
    protected IXMLTranslator createXMLTranslator(XMLTranslator translator) 
    {
        // The simple translator fits because the mail action reads its settings from a
        // SimpleAlertActionDescriptor parameter map.
        return new SimpleAlertActionTranslator(translator);
    }
}
