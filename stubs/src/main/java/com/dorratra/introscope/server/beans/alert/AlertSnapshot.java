// Stand-in for the EM's alert snapshot: a child alert's status and the threshold of that status.
package com.dorratra.introscope.server.beans.alert;

public class AlertSnapshot implements IAlertSnapshot
{
    private final int currentAlertStatus;
    private final Number thresholdValue;

    public AlertSnapshot(int currentAlertStatus, Number thresholdValue)
    {
        this.currentAlertStatus = currentAlertStatus;
        this.thresholdValue = thresholdValue;
    }

    public int getCurrentAlertStatus()
    {
        return currentAlertStatus;
    }

    public Number getThresholdValue()
    {
        return thresholdValue;
    }
}
