/*
 * Builds one alert by hand and runs it through each alert action the way the EM would. main fills
 * a single TriggeredAlertInfo and passes the same object to both actions, so both read identical
 * values. fire wraps a parameter map in a TrackedAlertAction, asks the factory for the action,
 * prints one EM line and then executes the action. Every parameter has a default that the matching
 * system property can replace, such as -Dmail.host.
 */
package com.dorratra.field.custom.alertaction.example;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import com.dorratra.field.custom.alertaction.ExtendedCommandActionFactory;
import com.dorratra.field.custom.alertaction.ExtendedMailActionFactory;
import com.dorratra.introscope.server.beans.alert.AlertSnapshot;
import com.dorratra.introscope.server.enterprise.entity.alert.TriggeredAlertInfo;
import com.dorratra.introscope.server.enterprise.entity.alertaction.AAlertAction;
import com.dorratra.introscope.server.enterprise.entity.alertaction.AServerAlertActionFactory;
import com.dorratra.introscope.server.enterprise.entity.alertaction.TrackedAlertAction;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.descriptor.SimpleAlertActionDescriptor;
import com.dorratra.util.text.LocalizableMessage;

/**
 * Does the EM's part for the two alert actions: makes each action through its factory for a
 * tracked action configured from system properties, and fires it with a compound alert on two
 * agents' metrics. The actions report through the EM's feedback on standard output.
 */
public class AlertActionExample
{
    public static void main(String[] args) throws Exception
    {
        TriggeredAlertInfo alert = new TriggeredAlertInfo();
        InetAddress local = InetAddress.getLocalHost();
        // Host name, address and EM name become the placeholders {0}, {1} and {2}, as the command
        // action test shows.
        alert.setEM(local.getHostName(), local.getHostAddress(), "Example EM");
        alert.setAlertName("Heap Usage");
        // Previous status 1 and current status 2: the tests show {8} giving the first value and
        // {4} the second.
        alert.setAlertStatus(1, 2);
        // A compound alert: the threshold comes from the child in the current status (2, danger).
        alert.setDirectChildAlertSnapshots(new AlertSnapshot(1, 70), new AlertSnapshot(2, 90));
        alert.setAlertMessages(new LocalizableMessage("Heap usage is high"), new LocalizableMessage("Heap usage is above 90 % on two agents"));
        AgentName web = new AgentName("web01|Tomcat|Tomcat Agent");
        AgentName batch = new AgentName("batch01|Java|Batch Agent");
        alert.setAlertMetrics(new Metric(web, "GC Heap:Bytes In Use"), new Metric(batch, "GC Heap:Bytes In Use"));

        Map<String, String> command = new HashMap<String, String>();
        command.put("field.commandAction.executable", System.getProperty("command.executable", "echo ALERT"));
        // Text in brackets becomes one argument and each placeholder another. This default
        // therefore passes the alert name, "is now", the current status 2, the threshold 90, "on
        // agents", the agent list and the short message.
        command.put("field.commandAction.message", System.getProperty("command.message", "{3} [is now] {4} {10} [on agents] {6} {11}"));
        fire(new ExtendedCommandActionFactory(), "Heap command", command, alert);

        Map<String, String> mail = new HashMap<String, String>();
        mail.put("mail.smtp.sender", System.getProperty("mail.sender", "em@localhost"));
        // The addresses are comma-separated, and the mail test shows each listed address receiving
        // the message.
        mail.put("mail.smtp.recipient", System.getProperty("mail.recipient", "ops@localhost, dba@localhost"));
        mail.put("mail.smtp.host", System.getProperty("mail.host", "localhost"));
        mail.put("mail.smtp.host.title", System.getProperty("mail.subject", "{3}: status {4} on {2}"));
        mail.put("mail.smtp.text", System.getProperty("mail.text", "{12}\nThreshold: {10}\nAgents: {6}\nMetrics: {7}\nTriggered: {5}"));
        fire(new ExtendedMailActionFactory(), "Heap mail", mail, alert);
    }

    private static void fire(AServerAlertActionFactory factory, String name, Map<String, String> parameters, TriggeredAlertInfo alert)
    {
        AAlertAction action = factory.createAlertAction(new TrackedAlertAction(name, new SimpleAlertActionDescriptor(parameters)));
        // Printed before executeAction so the EM line comes ahead of whatever the action reports.
        System.out.println("EM: alert " + alert.getAlertName() + " fires " + action.getAlertActionType() + " \"" + name + "\"");
        action.executeAction(alert);
    }
}
