package com.dorratra.field.custom.alertaction.workstation;

import com.dorratra.introscope.console.thornhill.ui.alertaction.ASimpleAlertActionEditor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyTextField;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.TitleComponentPairsPanelFactory;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Editor for the "ExtendedCommandAction" alert action. It holds one command field and one
 * multi-line text, stored as two string parameters.
 */
public class SpecialCommandActionEditor extends ASimpleAlertActionEditor {

	/**
	 * Both widgets are null until initUI runs. getParametersFromPanel and syncPanelState
	 * dereference them, so initUI must come first.
	 */
	private WilyTextField executableField;
	private JTextArea fText;

	/**
	 * Gets a panel with widget(s) for editing the action parameters.
	 * 
	 * @param genericServices
	 *            services
	 * @return a panel with widget(s) for editing the action parameters
	 */
	@Override
	public JPanel initUI(IGenericServices genericServices) {
		// The size must equal the number of slots filled below.
		TitleComponentPair[] pairs = new TitleComponentPair[2];

		IStringLocalizer local = genericServices.IGenericServices_getStringLocalizer();

		String executable = "Command"; //$NON-NLS-1$

		executableField = new WilyTextField(genericServices, 16);
		pairs[0] = new TitleComponentPair(executable, executableField);

		String executionOptions = "Command Text"; //$NON-NLS-1$
		// Six rows by fifty columns sets only the preferred size and does not limit the text
		// length.
		fText = new JTextArea(6,50);
		pairs[1] = new TitleComponentPair(executionOptions, fText);

		JPanel panel = new JPanel(new BorderLayout());

		// Put title-component pairs into a panel. Factory method to get a well-formatted panel
		// of title-component pairs.
		panel.add(TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(pairs, local), BorderLayout.NORTH);

		// A legend of the placeholder tokens, shown under the input fields. Each title is a token
		// and each label gives its meaning.
		TitleComponentPair[] docPairs = new TitleComponentPair[] {
		        new TitleComponentPair("{0}", new JLabel ("EM Host")),
		        new TitleComponentPair("{1}", new JLabel ("EM IP Address")),
		        new TitleComponentPair("{2}", new JLabel ("EM Name")),
		        new TitleComponentPair("{3}", new JLabel ("Alert Name")),
		        new TitleComponentPair("{4}", new JLabel ("Alert Status")),
		        new TitleComponentPair("{5}", new JLabel ("Time")),
		        new TitleComponentPair("{6}", new JLabel ("Agent Name(s)")),
		        new TitleComponentPair("{7}", new JLabel ("Metric Name(s)")),
		        new TitleComponentPair("{8}", new JLabel ("Previous alert state")),
		        new TitleComponentPair("{9}", new JLabel ("Has alert state changed")),
		        new TitleComponentPair("{10}", new JLabel ("Threshold Value")),
		        new TitleComponentPair("{11}", new JLabel ("Short Message")),
		        new TitleComponentPair("{12}", new JLabel ("Long Message")),
            };

		panel.add(TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(
		        docPairs, local), BorderLayout.SOUTH);

		return panel;
	}

	/**
	 * 
	 * @return the identifying key for the action this configures
	 */
	@Override
	protected String getAlertActionKey() {
		return "ExtendedCommandAction"; //$NON-NLS-1$
	}

	/**
	 * Encapsulates the state set on the panel to a standard set of parameters.
	 * 
	 * @return a map that holds the configuration information
	 * @throws ESEDescriptorException
	 *             if the configuration panel contains malformed input
	 */
	@Override
	protected Map<String, String> getParametersFromPanel() throws ESEDescriptorException {
		Map<String, String> parameters = new HashMap<String, String>();

		String executableCommand = executableField.getText();
		// syncPanelState reads back the same key strings, so renaming one side loses the value on
		// reload.
		parameters.put("field.commandAction.executable", executableCommand);

		String message = fText.getText();
      parameters.put("field.commandAction.message", message);
		return parameters;
	}

	@Override
	protected void syncPanelState(Map parameters) {
		// A value under these keys that is not a String throws ClassCastException.
		executableField.setText((String) parameters.get("field.commandAction.executable"));
      fText.setText((String) parameters.get("field.commandAction.message"));
	}

}
