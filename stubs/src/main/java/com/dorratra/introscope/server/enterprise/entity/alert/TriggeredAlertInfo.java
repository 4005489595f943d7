// Stand-in for the EM's triggered alert: a plain holder that the EM fills when an alert fires.
package com.dorratra.introscope.server.enterprise.entity.alert;

import com.dorratra.introscope.server.beans.alert.IAlertSnapshot;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.util.text.ILocalizableMessage;

/**
 * A simple alert has no child snapshots; a compound alert has one per child alert. The status
 * has changed when the previous and current statuses differ.
 */
public class TriggeredAlertInfo implements ITriggeredAlertInfo
{
    private String alertName;
    private long alertTriggeredTime = System.currentTimeMillis();
    private int previousAlertStatus;
    private int currentAlertStatus;
    private Number thresholdValue = 0;
    private IAlertSnapshot[] directChildAlertSnapshots = new IAlertSnapshot[0];
    private ILocalizableMessage shortAlertMessage;
    private ILocalizableMessage longAlertMessage;
    private String emHost;
    private String emIPAddress;
    private String emName;
    private Metric[] alertMetrics = new Metric[0];

    public String getAlertName()
    {
        return alertName;
    }

    public void setAlertName(String alertName)
    {
        this.alertName = alertName;
    }

    public long getAlertTriggeredTime()
    {
        return alertTriggeredTime;
    }

    public void setAlertTriggeredTime(long alertTriggeredTime)
    {
        this.alertTriggeredTime = alertTriggeredTime;
    }

    public int getPreviousAlertStatus()
    {
        return previousAlertStatus;
    }

    public int getCurrentAlertStatus()
    {
        return currentAlertStatus;
    }

    public void setAlertStatus(int previousAlertStatus, int currentAlertStatus)
    {
        this.previousAlertStatus = previousAlertStatus;
        this.currentAlertStatus = currentAlertStatus;
    }

    public boolean hasAlertStatusChanged()
    {
        return previousAlertStatus != currentAlertStatus;
    }

    public boolean isSimpleAlert()
    {
        return directChildAlertSnapshots.length == 0;
    }

    public IAlertSnapshot[] getDirectChildAlertSnapshots()
    {
        return directChildAlertSnapshots;
    }

    public void setDirectChildAlertSnapshots(IAlertSnapshot... directChildAlertSnapshots)
    {
        this.directChildAlertSnapshots = directChildAlertSnapshots;
    }

    public Number getThresholdValue()
    {
        return thresholdValue;
    }

    public void setThresholdValue(Number thresholdValue)
    {
        this.thresholdValue = thresholdValue;
    }

    public ILocalizableMessage getShortAlertMessage()
    {
        return shortAlertMessage;
    }

    public ILocalizableMessage getLongAlertMessage()
    {
        return longAlertMessage;
    }

    public void setAlertMessages(ILocalizableMessage shortAlertMessage, ILocalizableMessage longAlertMessage)
    {
        this.shortAlertMessage = shortAlertMessage;
        this.longAlertMessage = longAlertMessage;
    }

    public String getEMHost()
    {
        return emHost;
    }

    public String getEMIPAddress()
    {
        return emIPAddress;
    }

    public String getEMName()
    {
        return emName;
    }

    public void setEM(String emHost, String emIPAddress, String emName)
    {
        this.emHost = emHost;
        this.emIPAddress = emIPAddress;
        this.emName = emName;
    }

    public Metric[] getAlertMetrics()
    {
        return alertMetrics;
    }

    public void setAlertMetrics(Metric... alertMetrics)
    {
        this.alertMetrics = alertMetrics;
    }
}
