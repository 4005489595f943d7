/*
 * open builds an editor from a module, gathers its text components into fields in container order,
 * then loads a parameter map; texts reads those components back. Each test compares the shown
 * texts with the loaded map, the saved map with it, and the action key. It then edits one field
 * and checks that the next save follows the edit. JUnit makes a new test object per test, so
 * fields starts empty each time.
 */
package com.dorratra.field.custom.alertaction.workstation;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.console.thornhill.manager.alertaction.ASimpleAlertActionModule;
import com.dorratra.introscope.console.thornhill.ui.alertaction.ASimpleAlertActionEditor;
import com.dorratra.ui.GenericServices;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * The console's round trip through each editor: initUI, load a map, read the fields, save.
 */
public class ActionEditorsTest
{
    private final List<JTextComponent> fields = new ArrayList<JTextComponent>();

    private ASimpleAlertActionEditor open(ASimpleAlertActionModule module, Map<String, String> parameters)
    {
        ASimpleAlertActionEditor editor = (ASimpleAlertActionEditor) module.getEditor();
        // Collected before loading, which works because fields holds the components themselves and
        // texts reads them later.
        collect(editor.initUI(new GenericServices()));
        editor.loadParameters(parameters);
        return editor;
    }

    private void collect(Container container)
    {
        for (Component c : container.getComponents())
        {
            // Checked before Container because a JTextComponent is itself a Container, so its
            // inner parts are not searched.
            if (c instanceof JTextComponent)
            {
                fields.add((JTextComponent) c);
            }
            else if (c instanceof Container)
            {
                // Depth first, so nested panels keep the order in which their containers hold the
                // fields.
                collect((Container) c);
            }
        }
    }

    private List<String> texts()
    {
        List<String> texts = new ArrayList<String>();
        for (JTextComponent field : fields)
        {
            texts.add(field.getText());
        }
        return texts;
    }

    @Test
    public void commandEditorShowsAndSavesTheCommandParameters() throws Exception
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("field.commandAction.executable", "/bin/echo -n");
        map.put("field.commandAction.message", "{3} [is now] {4}");
        ASimpleAlertActionEditor editor = open(new SpecialCommandActionModule(), map);

        // Executable first, then message: the order of the fields in the editor's panel.
        assertEquals(Arrays.asList("/bin/echo -n", "{3} [is now] {4}"), texts());
        // A save right after a load gives back exactly the loaded keys and values.
        assertEquals(map, editor.saveParameters());
        assertEquals("ExtendedCommandAction", editor.getActionKey());

        // Index 1 is the message field, and the next save reflects the edited text.
        fields.get(1).setText("{0} {10}");
        map.put("field.commandAction.message", "{0} {10}");
        assertEquals(map, editor.saveParameters());

        // A key missing from the loaded map clears its field, saved as an empty value.
        map.remove("field.commandAction.executable");
        editor.loadParameters(map);
        assertEquals("", editor.saveParameters().get("field.commandAction.executable"));
    }

    @Test
    public void mailEditorShowsAndSavesTheMailParameters() throws Exception
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("mail.smtp.sender", "em@example.com");
        map.put("mail.smtp.recipient", "a@example.com, b@example.com");
        map.put("mail.smtp.host", "smtp.example.com");
        map.put("mail.smtp.host.title", "{3} is {4}");
        map.put("mail.smtp.text", "{3} on {2}\n{12}");
        ASimpleAlertActionEditor editor = open(new SpecialEMailActionModule(), map);

        // Five fields in order: sender, recipients, host, subject and body, so index 3 is the
        // subject.
        assertEquals(Arrays.asList("em@example.com", "a@example.com, b@example.com",
                "smtp.example.com", "{3} is {4}", "{3} on {2}\n{12}"), texts());
        assertEquals(map, editor.saveParameters());
        assertEquals("ExtendedMailAction", editor.getActionKey());

        fields.get(3).setText("Alert {3}");
        map.put("mail.smtp.host.title", "Alert {3}");
        assertEquals(map, editor.saveParameters());
    }
}
