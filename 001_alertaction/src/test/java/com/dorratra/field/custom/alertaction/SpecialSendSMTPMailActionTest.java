/*
 * Sends the mail action's message to an in-process GreenMail SMTP server, started before each test
 * and stopped after it. fire fills the five mail parameters and a simple alert with no child
 * snapshots, then creates and executes the action through the factory. System.out is redirected
 * around each test so the action's feedback lines can be compared exactly. One test checks a
 * delivered message; the other checks the errors for empty fields and for a host with no server.
 */
package com.dorratra.field.custom.alertaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dorratra.introscope.server.enterprise.entity.alert.TriggeredAlertInfo;
import com.dorratra.introscope.server.enterprise.entity.alertaction.TrackedAlertAction;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.descriptor.SimpleAlertActionDescriptor;
import com.dorratra.util.text.LocalizableMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class SpecialSendSMTPMailActionTest
{
    // The action sets only mail.smtp.host, so the server listens on the default port.
    private final GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    private final ByteArrayOutputStream feedback = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;

    @Before
    public void setUp()
    {
        smtp.start();
        // Redirected after the server starts; tearDown undoes both steps in reverse order.
        System.setOut(new PrintStream(feedback, true));
    }

    @After
    public void tearDown()
    {
        System.setOut(stdout);
        // Stopped so the next test can bind the same port again.
        smtp.stop();
    }

    private void fire(String sender, String host, String subject)
    {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("mail.smtp.sender", sender);
        parameters.put("mail.smtp.recipient", "ops@example.com, dba@example.com");
        parameters.put("mail.smtp.host", host);
        parameters.put("mail.smtp.host.title", subject);
        parameters.put("mail.smtp.text", "{11}: {10} on {6}");
        TrackedAlertAction tracked = new TrackedAlertAction("Disk mail", new SimpleAlertActionDescriptor(parameters));

        TriggeredAlertInfo alert = new TriggeredAlertInfo();
        alert.setEM("emhost", "10.0.0.1", "EM1");
        alert.setAlertName("Disk");
        // Previous status 0 and current status 2. With no child snapshots, the threshold is the 95
        // set below.
        alert.setAlertStatus(0, 2);
        alert.setThresholdValue(95);
        alert.setAlertMessages(new LocalizableMessage("Disk_Short"), new LocalizableMessage("Disk_Long"));
        alert.setAlertMetrics(new Metric(new AgentName("h1|p|a1"), "Disk:Free %"), new Metric(new AgentName("h2|p|a2"), "Disk:Free %"));

        new ExtendedMailActionFactory().createAlertAction(tracked).executeAction(alert);
    }

    @Test
    public void sendsTheMail() throws Exception
    {
        fire("em@example.com", "localhost", "{3} on {2}: {4}");

        MimeMessage[] received = smtp.getReceivedMessages();
        // GreenMail stores one copy per recipient, so the two addresses give two messages. The
        // shared Message-ID shows they come from a single send.
        assertEquals(2, received.length);
        assertEquals(received[0].getMessageID(), received[1].getMessageID());
        MimeMessage mail = received[0];
        assertArrayEquals(InternetAddress.parse("ops@example.com, dba@example.com"), mail.getRecipients(Message.RecipientType.TO));
        assertArrayEquals(InternetAddress.parse("em@example.com"), mail.getFrom());
        // Traced: {3} is the alert name Disk, {2} the EM name EM1 and {4} the current status 2.
        assertEquals("Disk on EM1: 2", mail.getSubject());
        // {11} is the short message, {10} the threshold 95 and {6} the list of both agents.
        assertEquals("Disk_Short: 95 on [h1|p|a1, h2|p|a2]", mail.getContent());
        // Success is reported once as INFO, with the action name and the recipient list as
        // configured.
        assertEquals("[INFO] [Disk mail] Enterprise_Manager_Send_SMTP_Mail_Executed_Message Disk mail ops@example.com, dba@example.com\n",
                feedback.toString());
    }

    @Test
    public void reportsMissingFieldsAndAnUnreachableHost()
    {
        fire("", null, "");
        // Recipient and text are set, so only the three empty or null fields are named, each
        // followed by a tab.
        assertEquals("[ERROR] [Disk mail] Custom email action Disk cannot be sent.  The following fields require values: Sender\tSMTP Host\tSubject\t\n",
                feedback.toString());

        feedback.reset();
        // Nothing listens on 127.0.0.2.
        fire("em@example.com", "127.0.0.2", "{3}");
        // A failed send is reported as one ERROR line rather than thrown out of executeAction.
        assertEquals("[ERROR] [Disk mail] Enterprise_Manager_Send_SMTP_Mail_Failed_Message Disk mail\n", feedback.toString());
        // Confirms that nothing reached the running server.
        assertEquals(0, smtp.getReceivedMessages().length);
    }
}
