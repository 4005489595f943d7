// Stand-in for the EM's triggered alert: what the EM tells an alert action when an alert fires.
package com.dorratra.introscope.server.enterprise.entity.alert;

import com.dorratra.introscope.server.beans.alert.IAlertSnapshot;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.util.text.ILocalizableMessage;

public interface ITriggeredAlertInfo
{
    String getAlertName();

    long getAlertTriggeredTime();

    int getPreviousAlertStatus();

    int getCurrentAlertStatus();

    boolean hasAlertStatusChanged();

    boolean isSimpleAlert();

    IAlertSnapshot[] getDirectChildAlertSnapshots();

    Number getThresholdValue();

    ILocalizableMessage getShortAlertMessage();

    ILocalizableMessage getLongAlertMessage();

    String getEMHost();

    String getEMIPAddress();

    String getEMName();

    /**
     * The metrics the alert watches, from which the alert actions learn the relevant agents and
     * metrics.
     */
    Metric[] getAlertMetrics();
}
