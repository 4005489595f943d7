/*
 * Runs the command action end to end against a real program. setUp writes a shell script into a
 * temporary folder that records its arguments in args.txt. fire builds the action's parameter map
 * and a fixed compound alert, then executes the action. System.out is swapped for a buffer in
 * setUp and put back in tearDown, because the action reports through standard output. The first
 * test compares the recorded arguments placeholder by placeholder, and the second checks that bad
 * input is reported and the program never starts.
 */
package com.dorratra.field.custom.alertaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorratra.introscope.server.beans.alert.AlertSnapshot;
import com.dorratra.introscope.server.enterprise.entity.alert.TriggeredAlertInfo;
import com.dorratra.introscope.server.enterprise.entity.alertaction.TrackedAlertAction;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.descriptor.SimpleAlertActionDescriptor;
import com.dorratra.util.text.LocalizableMessage;

public class ExtendedCommandActionTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream feedback = new ByteArrayOutputStream();
    /**
     * Captured when the test object is made, before setUp redirects, so tearDown can restore the
     * real stream.
     */
    private final PrintStream stdout = System.out;
    private File script;
    private File written;

    @Before
    public void setUp() throws Exception
    {
        System.setOut(new PrintStream(feedback, true));
        // A real program that writes each of its arguments on a line of its own.
        written = new File(folder.getRoot(), "args.txt");
        script = folder.newFile("args.sh");
        // $0 is written first, so the file's first line is the script path. Each later line holds
        // one argument, which keeps arguments containing spaces whole. The script needs /bin/sh.
        Files.write(script.toPath(), ("#!/bin/sh\nprintf '%s\\n' \"$0\" \"$@\" > '" + written + "'\n").getBytes("US-ASCII"));
        script.setExecutable(true);
    }

    @After
    public void tearDown()
    {
        System.setOut(stdout);
    }

    private void fire(String command, String format)
    {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("field.commandAction.executable", command);
        parameters.put("field.commandAction.message", format);
        TrackedAlertAction tracked = new TrackedAlertAction("Disk command", new SimpleAlertActionDescriptor(parameters));

        TriggeredAlertInfo alert = new TriggeredAlertInfo();
        alert.setEM("emhost", "10.0.0.1", "EM1");
        alert.setAlertName("Disk");
        alert.setAlertTriggeredTime(1700000000000L);
        alert.setAlertStatus(1, 2);
        // This is not what {10} gives here: the child snapshots decide the threshold, which is 95
        // in the expected arguments.
        alert.setThresholdValue(10);
        // Compound alert: the last child in the current status (2) gives the threshold.
        alert.setDirectChildAlertSnapshots(new AlertSnapshot(2, 90), new AlertSnapshot(1, 80), new AlertSnapshot(2, 95), new AlertSnapshot(0, 50));
        alert.setAlertMessages(new LocalizableMessage("Disk_Short", "C:"), new LocalizableMessage("Disk_Long", "C:", 5));
        alert.setAlertMetrics(new Metric(new AgentName("h1|p|a1"), "Disk:Free %"), new Metric(new AgentName("h2|p|a2"), "Disk:Free %"));

        new ExtendedCommandActionFactory().createAlertAction(tracked).executeAction(alert);
    }

    @Test
    public void runsTheProgramWithTheAlertValues() throws Exception
    {
        fire(script + " --alert", "{3} [disk isn't full] {4} {8} {9} {10} {6} {7} {5} {11} {12} {0} {1} {2}");

        // The logged invocation shows the command as given, followed by each element in double
        // quotes.
        assertTrue(feedback.toString(), feedback.toString().contains("--alert \"Disk\" \"disk isn't full\" \"2\" \"1\""));
        // Traced: the executable string splits into the script and --alert. Then come {3} Disk,
        // the bracket text, {4} current status 2, {8} previous status 1, {9} true and {10} 95.
        // After those: {6} the agents, {7} the metrics, {5} the triggered time as Date.toString,
        // {11} and {12} the messages with their arguments, and {0} to {2} the EM.
        assertEquals(Arrays.asList(script.toString(), "--alert", "Disk", "disk isn't full", "2", "1", "true", "95",
                "[h1|p|a1, h2|p|a2]", "[h1|p|a1|Disk:Free %, h2|p|a2|Disk:Free %]", new Date(1700000000000L).toString(),
                "Disk_Short C:", "Disk_Long C: 5", "emhost", "10.0.0.1", "EM1"), Files.readAllLines(written.toPath()));
    }

    @Test
    public void reportsEmptyFieldsAndBadFormatsWithoutRunning() throws Exception
    {
        fire("", null);
        // Both missing fields are named, each followed by a tab, in the order Command then Command
        // Parameter.
        assertEquals("[ERROR] [Disk command] Custom console action Disk cannot be invoked.  The following fields require values: Command\tCommand Parameter\t\n",
                feedback.toString());

        // Cleared so the next assertion sees only the second run's output.
        feedback.reset();
        // The bare word oops outside any brackets fails the parse, and the error names that token.
        fire(script.toString(), "{3} [disk full] oops");
        assertEquals("[ERROR] [Disk command] Error reading command. oops is a text block without caracters and no beginning block\n",
                feedback.toString());
        // The file exists only if the script ran, so its absence proves the command was never
        // started.
        assertFalse(written.exists());
    }
}
