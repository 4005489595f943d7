/*
 * Runs a configured external program when an alert fires, passing alert details to it as
 * arguments. invokeCommand reads the executable and message template from the owning action's
 * descriptor. It builds an argument array: the executable split on whitespace, then one formatted
 * argument for each template element. It logs a quoted display form of the call and starts the
 * process. invokeShellCommand drains the child's stdout and stderr on two StreamConsumer threads,
 * waits for the child to exit and reports the exit value. The captured text is kept and logged
 * only when debug feedback is on.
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
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.NullOutputStream;
import com.dorratra.util.io.StreamCopier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class ExtendedCommandAction extends ASimpleAlertAction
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
	public ExtendedCommandAction(TrackedAlertAction owningTrackedAction)
	{
		super(owningTrackedAction);
	}
	
	public void executeAction(ITriggeredAlertInfo alertNotification)
	{
		invokeCommand(alertNotification);
	}
	
	protected void invokeCommand (ITriggeredAlertInfo alertNotification)
	{
		//grab the form parameters from the GUI config screen
		SimpleAlertActionDescriptor descriptor = getExtendedCommandAlarmDescriptor();
		
		// Both values come from the descriptor's parameter map under fixed keys; a non-String
		// value there fails this cast with ClassCastException.
		String command = ((String) descriptor.getParameters().get("field.commandAction.executable"));
		String messageFormat = ((String)descriptor.getParameters().get("field.commandAction.message"));
		StringBuffer errors = new StringBuffer();
		// Each empty field is appended with a tab separator, so a single error message names every
		// missing field before the early return.
		if(command == null || command.toString().length() == 0)
		{
			errors.append("Command\t");
		}
		if(messageFormat == null || messageFormat.toString().length() == 0) {
			errors.append("Command Parameter\t");
		}
		if(errors.toString().length() > 0) {
			getModuleFeedback().error(MessageFormat.format("Custom console action {0} cannot be invoked.  The following fields require values: {1}", alertNotification.getAlertName(), errors.toString()));
			return;
		}
	
		
		// The agent and metric arrays only feed the list strings at argument indexes 6 and 7.
		AgentName[] agents = getRelevantAgents(alertNotification);
		Metric[] metrics = getRelevantMetrics(alertNotification);
		
		Object[] messageArgs = constructMessageArguments(alertNotification, agents, metrics);
		try {
			// Builds a quoted, space-joined string used only for the log line. It parses the
			// template first, so a template FormatterUtil rejects throws
			// ConsoleMetricReadingException here and nothing is run.
			String invocation = FormatterUtil.formatParametersAndMessage(command, messageFormat, messageArgs);
			
			String[] arguments = buildCommandArguments(command, messageFormat, messageArgs);
			
			getModuleFeedback().info("Invoked Extended Command Action with command: " + invocation);
			
			invokeShellCommand(command, arguments);
		} catch(ConsoleMetricReadingException e) {
			getModuleFeedback().error("Error reading command. " +  e.getMessage());
		}
		catch (Exception me)
		{
			// Other exceptions are logged with a generic message and the details at verbose level.
			// One example is IllegalArgumentException, which MessageFormat throws for a malformed
			// {n} pattern.
			getModuleFeedback().error("Error invoking extended command action");
			getModuleFeedback().verbose(me);
		}
		
		
	}
	
	/**
	 * Collects the alert values used as message format arguments.
	 **/
	private Object[] constructMessageArguments(
			ITriggeredAlertInfo alertNotification, AgentName[] agents,
			Metric[] metrics) {
		// Date.toString renders the trigger time in the JVM's default time zone.
		String alertTriggerTime = new Date(alertNotification.getAlertTriggeredTime()).toString();
		String agentList = Arrays.asList(agents).toString();
		String metricList = Arrays.asList(metrics).toString(); 
		Integer previousAlertStatus = alertNotification.getPreviousAlertStatus();
		Boolean alertStatusChange = alertNotification.hasAlertStatusChanged();
		// Stays 0 when a composite alert has no direct child whose current status equals its own.
		Number thresholdValue = 0;
		Integer currentAlertStatus = alertNotification.getCurrentAlertStatus();
		if (!alertNotification.isSimpleAlert())
		{
			// The last matching child wins. With child statuses 1, 2, 2 and a parent status of 2,
			// the third child's threshold is used.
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
	 * Splits the command on whitespace and formats each message element as a single argument.
	 */
	private static String[] buildCommandArguments(String command, String messageFormat, Object[] messageArgs) throws ConsoleMetricReadingException
	{
		// Example: command "notify.sh -v" and template "{3} [host is] {0}". The template yields
		// the elements "{3}", "host is" and "{0}". The arguments become notify.sh, -v, the alert
		// name, "host is" and the EM host.
		List<String> messageComponents = new ArrayList<String>();
		FormatterUtil.identifyMessageElements(messageFormat, messageComponents);
		List<String> arguments = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(command);
		while (tokenizer.hasMoreTokens()) {
			arguments.add(tokenizer.nextToken());
		}
		for (String messagePart : messageComponents) {
			// Doubling apostrophes makes MessageFormat keep them as literal text. Each element
			// stays exactly one argument because exec(String[]) does no further splitting, so a
			// bracketed phrase with spaces reaches the program whole.
			arguments.add(MessageFormat.format(messagePart.replace("'", "''"), messageArgs));
		}
		return arguments.toArray(new String[arguments.size()]);
	}

	private void invokeShellCommand(String command, String[] invocation)
	{
        Process process = null;
        
        try
        {
            // If exec throws, process stays null and the method only logs; no streams are read and
            // nothing is awaited.
            process = Runtime.getRuntime().exec(invocation);
        }
        catch (Throwable t)
        {
        	getModuleFeedback().error("Error invoking extended command action " + command);
        	getModuleFeedback().verbose("Action failed with Exception: " + t.toString());
        }
        
        StreamConsumer errorConsumer = null;
        StreamConsumer outputConsumer = null;
        
        if (process != null)
        {
            try
            {
                // Consume anything written to the error stream
                errorConsumer = new StreamConsumer(command, process.getErrorStream(), getStringLocalizer().IStringLocalizer_getLocalizedString("Enterprise_Manager_Shell_Command_Standard_Error_Message"));

                // Consume anything written to the output stream
                outputConsumer = new StreamConsumer(command, process.getInputStream(), getStringLocalizer().IStringLocalizer_getLocalizedString("Enterprise_Manager_Shell_Command_Standard_Output_Message"));

                // Both streams are drained on their own threads before waitFor, so a child that
                // writes a lot does not stall on a full pipe while this thread waits.
                errorConsumer.start();
                outputConsumer.start();
            }
            catch (Throwable t)
            {
                getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Enterprise_Manager_Shell_Command_IO_Creation_Failed_Message", getName(), command));
                getModuleFeedback().verbose(t);
            }

            try
            {
                // Blocks the calling thread until the program exits, with no timeout.
                int exitVal = process.waitFor();

                if (exitVal == 0)
                {
                    getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Enterprise_Manager_Shell_Command_Executed_Message", getName(), command));

                    // outputConsumer is null when creating the consumers failed. Its toString
                    // joins the copy thread, so the logged output is complete.
                    if((getModuleFeedback().isDebugEnabled()) && (outputConsumer != null))
                    {
                        getModuleFeedback().debug(MessageFormat.format("Shell command output: {0}", outputConsumer.toString()));
                    }
                }
                else
                {
                    getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Enterprise_Manager_Shell_Command_Bad_Exit_Value_Message", getName(), command, Integer.toString(exitVal)));

                    if((getModuleFeedback().isDebugEnabled()) && (errorConsumer != null))
                    {
                        getModuleFeedback().debug(MessageFormat.format("Shell command error output: {0}", errorConsumer.toString()));
                    }
                }
            }
            catch (Throwable t)
            {
                getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Enterprise_Manager_Shell_Command_Failed_Message", getName(), command));
                getModuleFeedback().verbose(t);
            }
        }   
	}   
	
    /**
     * @return The Descriptor
     */
    private SimpleAlertActionDescriptor getExtendedCommandAlarmDescriptor()
    {
        // Throws ClassCastException if the owning action's descriptor is not a
        // SimpleAlertActionDescriptor.
        return (SimpleAlertActionDescriptor) getOwningTrackedAction().getESEDescriptor();
    }
    
    public String toString()
    {
    	// Reads the descriptor again on each call.
    	return "ExtendedCommandAlarmDescriptor " + getName() + " " + getExtendedCommandAlarmDescriptor().toString();
    }

    protected String getAlertActionName() {
		return "ExtendedCommandAction";
	}
    
    /**
     * Consumes output produced by a running shell command, keeping it in memory when debug is enabled.
     */
    private final class StreamConsumer
    {
        private final Thread fConsumerThread;
        private final InputStream fInputStream;
        private final String fType;
        private final String fCommand;
        /**
         * Chosen once at construction: a byte buffer when debug is on, otherwise a stream that
         * discards. Changing the debug level later does not affect a running consumer.
         */
        private final OutputStream fOutputStream;

        public StreamConsumer(String command, InputStream inputStream, String type)
        {
            fCommand = command;
            fInputStream = inputStream;
            fType = type;
            fOutputStream = (getModuleFeedback().isDebugEnabled() ? new ByteArrayOutputStream() : new NullOutputStream());

            // Copies until the child closes its stream, then closes both streams in finally;
            // errors from closing are ignored.
            fConsumerThread = new Thread()
            {
                public void run()
                {
                    try 
                    {
                        StreamCopier.copy(fInputStream, fOutputStream);
                    } 
                    catch (Exception e)
                    {
                        IModuleFeedbackChannel feedback = getModuleFeedback();
                        // The type label tells which of the two streams failed.
                        feedback.error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Enterprise_Manager_Shell_Command_IO_Failed_Message", ExtendedCommandAction.this.getName(), fCommand, fType));
                        feedback.verbose(e);
                    }
                    finally
                    {
                        try
                        {
                            if (fInputStream != null)
                                fInputStream.close();
                            
                            if (fOutputStream != null)
                                fOutputStream.close();
                        }
                        catch(IOException e0)
                        {
                            // Ignore
                        }
                    }
                }
            };
        }

        public void start()
        {
            // Call once only; Thread.start throws IllegalThreadStateException on a second call.
            fConsumerThread.start();
        }
        
        public String toString()
        {
            // Buffered bytes are decoded with the platform default charset; this holds output only
            // when debug was on at construction. The copy ends when the program closes its stream.
            try
            {
                // Waits without a timeout for the copy to reach end of stream.
                fConsumerThread.join();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            return fOutputStream.toString();
        }
    }
}
