/*
 * Sends an email for a triggered alert through JavaMail. sendEmail reads the sender, recipient
 * list, SMTP host, subject template and body template from the owning action's descriptor, and
 * refuses to send if any of them is empty. It fills both templates with MessageFormat using one
 * argument array built by constructMessageArgs. The mail goes out with Transport.send over a
 * Session built from fresh properties. Success and MessagingException are both reported through
 * the module feedback channel.
 */
package com.dorratra.field.custom.alertaction;

import com.dorratra.introscope.server.beans.alert.IAlertSnapshot;
import com.dorratra.introscope.server.enterprise.entity.alert.ITriggeredAlertInfo;
import com.dorratra.introscope.server.enterprise.entity.alertaction.ASimpleAlertAction;
import com.dorratra.introscope.server.enterprise.entity.alertaction.TrackedAlertAction;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.descriptor.AESEUniqueExternalizableObject;
import com.dorratra.introscope.spec.server.descriptor.SimpleAlertActionDescriptor;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SpecialSendSMTPMailAction extends ASimpleAlertAction
{
	/**
	 * Declares that this is a server object
	 */
	static
	{
		AESEUniqueExternalizableObject.markServerObject();
	}
	
	/**
	 * @param owningTrackedAction
	 */
	public SpecialSendSMTPMailAction(TrackedAlertAction owningTrackedAction)
	{
		super(owningTrackedAction);
	}
	
	public void executeAction(ITriggeredAlertInfo alertNotification)
	{
		sendEmail(alertNotification);
	}
	
	protected void sendEmail (ITriggeredAlertInfo alertNotification)
	{
		//grab the form parameters from the GUI config screen
		SimpleAlertActionDescriptor descriptor = getSendSMTPMailAlarmDescriptor();
		
		
		Properties props = new Properties();
		// With sendpartial set, JavaMail still delivers to the valid recipients when some
		// addresses are rejected.
		props.put("mail.smtp.sendpartial", "true");
		
		Object host = descriptor.getParameters().get("mail.smtp.host");
		Object messageFormat = descriptor.getParameters().get("mail.smtp.text");
		// Only the recipient is cast to String; the other values stay Object and are converted
		// with toString when used.
		String recipient = (String) descriptor.getParameters().get("mail.smtp.recipient");
		Object sender = descriptor.getParameters().get("mail.smtp.sender");
		Object subject = descriptor.getParameters().get("mail.smtp.host.title");
		StringBuffer errors = new StringBuffer();
		
		// Every empty field is collected, tab-separated, so one error lists all of them before
		// returning without sending.
		if(sender == null || sender.toString().length() == 0)
		{
			errors.append("Sender\t");
		}
		if(recipient == null || recipient.length() == 0)
		{
			errors.append("Recipient\t");
		}
		if(host == null || host.toString().length() == 0)
		{
			errors.append("SMTP Host\t");
		}
		if(subject == null || subject.toString().length() == 0)
		{
			errors.append("Subject\t");
		}
		if(messageFormat == null || messageFormat.toString().length() == 0) {
			errors.append("Message\t");
		}
		if(errors.toString().length() > 0) {
			getModuleFeedback().error(MessageFormat.format("Custom email action {0} cannot be sent.  The following fields require values: {1}", alertNotification.getAlertName(), errors.toString()));
			return;
		}
		
		// The host is set only after validation has shown it is non-null.
		props.put("mail.smtp.host", host);
		
		// A new Session is created for each alert rather than a shared default one.
		Session session = Session.getInstance(props);
		
		AgentName[] agents = getRelevantAgents(alertNotification);
		Metric[] metrics = getRelevantMetrics(alertNotification);
		
		Object[] messageArgs = constructMessageArgs(alertNotification, agents, metrics);
		// Apostrophes are not doubled here, so a literal apostrophe in the body or subject
		// template must be written as two. Formatting runs before the try, and only
		// MessagingException is caught below.
		String message = MessageFormat.format(messageFormat.toString(), messageArgs);
		String formattedSubject = MessageFormat.format(subject.toString(), messageArgs);
		
		try
		{
			Message newMail = new MimeMessage(session);
			newMail.setFrom(new InternetAddress(sender.toString()));
			// The second argument false selects non-strict parsing of the comma-separated
			// recipient list.
			InternetAddress[] recipients = InternetAddress.parse(recipient, false);
			
			newMail.setRecipients(Message.RecipientType.TO, recipients);
			newMail.setSubject(formattedSubject);
			newMail.setText(message);
			newMail.setSentDate(new Date());
			// Transport.send connects to the host taken from the session properties.
			Transport.send(newMail);
            
            getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Enterprise_Manager_Send_SMTP_Mail_Executed_Message", getName(), recipient));
		}
		catch (MessagingException me)
		{    
			getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Enterprise_Manager_Send_SMTP_Mail_Failed_Message", getName()));       
			getModuleFeedback().verbose(me);
		}
	}
	
	/**
	 * Collects the alert values used as message format arguments.
	 **/
	private Object[] constructMessageArgs(
			ITriggeredAlertInfo alertNotification, AgentName[] agents,
			Metric[] metrics) {
		// Date.toString uses the JVM's default time zone.
		String alertTriggerTime = new Date(alertNotification.getAlertTriggeredTime()).toString();
		String agentList = Arrays.asList(agents).toString();
		String metricList = Arrays.asList(metrics).toString(); 
		Integer previousAlertStatus = alertNotification.getPreviousAlertStatus();
		Boolean alertStatusChange = alertNotification.hasAlertStatusChanged();
		// Stays 0 when no direct child of a composite alert has the same current status as the
		// alert.
		Number thresholdValue = 0;
		Integer currentAlertStatus = alertNotification.getCurrentAlertStatus();
		if (!alertNotification.isSimpleAlert())
		{
			// A later matching child overwrites an earlier one, so the last match supplies the
			// threshold.
			for (IAlertSnapshot iAlertSnapshot : alertNotification.getDirectChildAlertSnapshots())
			{
				int status = iAlertSnapshot.getCurrentAlertStatus();
				if (status == currentAlertStatus)
				{
					thresholdValue = iAlertSnapshot.getThresholdValue();
				}
			}
		}
		else
		{
			thresholdValue = alertNotification.getThresholdValue();
		}
		String shortAlertMessage = alertNotification.getShortAlertMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer());
		String longAlertMessage = alertNotification.getLongAlertMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer());
		String emHost = alertNotification.getEMHost();
		String emipAddress = alertNotification.getEMIPAddress();
		String emName = alertNotification.getEMName();
		String alertName = alertNotification.getAlertName();
		
		//the order defines the {n} indexes usable in the message format
		Object[] messageArgs = new Object[] {
			emHost,
			emipAddress,
			emName,
			alertName,
			
			currentAlertStatus,
			alertTriggerTime,
			agentList,
			metricList,
			previousAlertStatus,
			alertStatusChange,
			thresholdValue,
			shortAlertMessage,
			longAlertMessage
		};
		return messageArgs;
	}
	
    /**
     * @return The Descriptor
     */
    private SimpleAlertActionDescriptor getSendSMTPMailAlarmDescriptor()
    {
        // Throws ClassCastException if the owning action's descriptor is not a
        // SimpleAlertActionDescriptor.
        return (SimpleAlertActionDescriptor) getOwningTrackedAction().getESEDescriptor();
    }
    
    public String toString()
    {
    	return "SpecialSendSMTPMailAlarmDescriptor " + getName() + " " + getSendSMTPMailAlarmDescriptor().toString();
    }

    protected String getAlertActionName() {
		// The returned name differs from the class name.
		return "ExtendedMailAction";
	}
}
