/*
 * main reads the parameter map, makes the two modules and opens one frame per module on the event
 * thread, placing the frames side by side. Each frame's windowClosed listener prints what its
 * editor saves and counts down a latch sized to the number of modules. main blocks on that latch,
 * so it returns only after every window is closed. The optional timer closes the windows by
 * posting WINDOW_CLOSING events, which takes the same path as a user closing them.
 */
package com.dorratra.field.custom.alertaction.workstation;

import com.dorratra.introscope.console.thornhill.manager.alertaction.ASimpleAlertActionModule;
import com.dorratra.introscope.console.thornhill.ui.alertaction.ASimpleAlertActionEditor;
import com.dorratra.ui.GenericServices;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Does the console's part: opens each module's editor in a window, loaded with a parameter map
 * (from the properties file named by -Dexample.parameters, or the defaults below), and prints the
 * saved map and action key when the window is closed. -Dexample.closeAfter=N closes the windows
 * after N seconds.
 */
public class WorkstationExample
{
    public static void main(String[] args) throws Exception
    {
        final Map<String, String> parameters = readParameters(System.getProperty("example.parameters"));
        final ASimpleAlertActionModule[] modules = { new SpecialCommandActionModule(), new SpecialEMailActionModule() };
        // Filled on the event thread inside invokeAndWait, so the array is complete before the
        // main thread reads it for the timed close.
        final JFrame[] frames = new JFrame[modules.length];
        final CountDownLatch closed = new CountDownLatch(modules.length);
        SwingUtilities.invokeAndWait(() ->
        {
            int x = 0;
            for (int i = 0; i < modules.length; i++)
            {
                frames[i] = open(modules[i], parameters, closed);
                frames[i].setLocation(x, 0);
                // Each frame is packed before open returns, so its width is known and the next
                // frame starts at its right edge.
                x += frames[i].getWidth();
            }
        });
        // Defaults to 0, and any value of 0 or less leaves the windows open until the user closes
        // them.
        long closeAfter = Long.getLong("example.closeAfter", 0);
        if (closeAfter > 0)
        {
            Thread.sleep(closeAfter * 1000);
            // Posted to the event thread, the only thread that touches the frames after they are
            // made.
            SwingUtilities.invokeLater(() ->
            {
                for (JFrame frame : frames)
                {
                    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                }
            });
        }
        closed.await();
    }

    private static JFrame open(ASimpleAlertActionModule module, Map<String, String> parameters, final CountDownLatch closed)
    {
        final String name = module.getLocalizedName(Locale.getDefault());
        // The cast assumes each module's editor is an ASimpleAlertActionEditor; any other type
        // fails with ClassCastException.
        final ASimpleAlertActionEditor editor = (ASimpleAlertActionEditor) module.getEditor();
        JFrame frame = new JFrame(name);
        // initUI builds the fields before loadParameters fills them, the same order the editor
        // test uses.
        frame.getContentPane().add(editor.initUI(new GenericServices()));
        editor.loadParameters(parameters);
        // Disposing on close is what makes windowClosed fire. With the default hide, the listener
        // would never run and main would wait on the latch forever.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosed(WindowEvent e)
            {
                try
                {
                    System.out.println(name + ": action key " + editor.getActionKey());
                    // Copied into a TreeMap so the keys print in sorted order.
                    for (Map.Entry<String, String> entry : new TreeMap<String, String>(editor.saveParameters()).entrySet())
                    {
                        System.out.println("    " + entry.getKey() + " = " + entry.getValue());
                    }
                }
                catch (Exception ex)
                {
                    System.out.println(name + ": not saved: " + ex);
                }
                // Placed outside the try, so a window counts down even when saving fails and main
                // cannot hang on it.
                closed.countDown();
            }
        });
        frame.pack();
        frame.setVisible(true);
        return frame;
    }

    private static Map<String, String> readParameters(String file) throws Exception
    {
        Map<String, String> parameters = new TreeMap<String, String>();
        if (file == null)
        {
            parameters.put("field.commandAction.executable", "/usr/bin/logger -t alert");
            parameters.put("field.commandAction.message", "{3} [changed to] {4} [at] {5}");
            parameters.put("mail.smtp.sender", "em@example.com");
            parameters.put("mail.smtp.recipient", "ops@example.com");
            parameters.put("mail.smtp.host", "localhost");
            parameters.put("mail.smtp.host.title", "{3} is {4}");
            parameters.put("mail.smtp.text", "{3} on {2} changed to {4} at {5}.\n{12}");
            return parameters;
        }
        // Only the file's values are used; keys the file lacks get no default.
        Properties properties = new Properties();
        // The stream is closed even when load fails, and a missing file ends main with the
        // exception.
        try (InputStream in = new FileInputStream(file))
        {
            properties.load(in);
        }
        // stringPropertyNames keeps only entries whose key and value are both strings.
        for (String key : properties.stringPropertyNames())
        {
            parameters.put(key, properties.getProperty(key));
        }
        return parameters;
    }
}
