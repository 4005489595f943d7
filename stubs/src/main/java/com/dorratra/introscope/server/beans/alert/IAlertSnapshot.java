// Stand-in for the EM's alert snapshot: the state of one child alert of a compound alert.
package com.dorratra.introscope.server.beans.alert;

public interface IAlertSnapshot
{
    int getCurrentAlertStatus();

    Number getThresholdValue();
}
