/*
 * Builds the Swing editor for the extended mail alert action and moves its settings to and from a
 * string map. initUI creates the five input widgets, places them above a legend of message
 * placeholders, and must run before the other methods because it is where every widget field is
 * assigned. getParametersFromPanel reads each widget into the map under a fixed key, and
 * syncPanelState writes the same five keys back into the widgets, so saving and then reloading
 * restores what was typed.
 */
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

public class SpecialSendSMTPMailActionEditor extends ASimpleAlertActionEditor {

	/**
	 * Sender address input; like the other widget fields, it stays null until initUI runs.
	 */
	private WilyTextField fSenderField;

	private WilyTextField fRecipientField;

	private WilyTextField fSMTPHostField;

	private JTextArea fText;

    /**
     * Subject line input, stored under the mail.smtp.host.title key in both getParametersFromPanel
     * and syncPanelState.
     */
    private WilyTextField fEmailSubject;

	/**
	 * Gets a panel with widget(s) for editing the action parameters.
	 *
	 * @param genericServices
	 *            services
	 * @return a panel with widget(s) for editing the action parameters
	 */
	public JPanel initUI(IGenericServices genericServices) {
		// One slot per input widget, in top-to-bottom display order; adding a field means
		// enlarging this array and filling the new index.
		TitleComponentPair[] pairs = new TitleComponentPair[5];
        IStringLocalizer local = genericServices.IGenericServices_getStringLocalizer();

		// Row titles come from the localizer by key, except the subject title at pairs[3], which
		// is a fixed English string.
		String senderTitle = local.IStringLocalizer_getLocalizedString("SendSMTPMail_Command_From");
		fSenderField = new WilyTextField(genericServices,16);
		pairs[0] = new TitleComponentPair(senderTitle, fSenderField);

        String recipientTitle = local.IStringLocalizer_getLocalizedString("SendSMTPMail_Command_To");
        fRecipientField = new WilyTextField(genericServices,16);
        pairs[1] = new TitleComponentPair(recipientTitle, fRecipientField);

        String smtpHostTitle = local.IStringLocalizer_getLocalizedString("SendSMTPMail_Command_SMTPHost");
        fSMTPHostField = new WilyTextField(genericServices,20);
        pairs[2] = new TitleComponentPair(smtpHostTitle, fSMTPHostField);

        fEmailSubject = new WilyTextField(genericServices,20);
        String emailSubject = "Email subject";
        pairs[3] = new TitleComponentPair(emailSubject, fEmailSubject);

        String sendShortText = local.IStringLocalizer_getLocalizedString("SendSMTPMail_Command_UseShortText");
        fText = new JTextArea(6,50);
        pairs[4] = new TitleComponentPair(sendShortText, fText);

        JPanel panel = new JPanel(new BorderLayout());

        // Put title-component pairs into a panel. Factory method to get a well-formatted panel
        // of title-component pairs.
        panel.add(TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(pairs, local), BorderLayout.NORTH);

        // Legend of the thirteen placeholder tokens {0} to {12}, each beside a label naming the
        // alert value it stands for; nothing reads these labels back.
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

        // The legend goes in the SOUTH region so it sits below the input rows placed NORTH.
        panel.add(TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(
                docPairs, local), BorderLayout.SOUTH);


        return panel;
	}

	protected String getAlertActionKey() {
		return "ExtendedMailAction";
	}

	protected Map<String, String> getParametersFromPanel() throws ESEDescriptorException {
		// A new map is built on each call, and each of the five widgets adds exactly one entry,
		// even when its text is empty.
		Map<String, String> parameters = new HashMap<String, String>();
		String sender = fSenderField.getText();
		parameters.put("mail.smtp.sender", sender);
		String recipient = fRecipientField.getText();
		parameters.put("mail.smtp.recipient", recipient);
		String host = fSMTPHostField.getText();
		parameters.put("mail.smtp.host", host);
		String message = fText.getText();
		parameters.put("mail.smtp.text", message);
		String subject = fEmailSubject.getText();
		parameters.put("mail.smtp.host.title", subject);
		return parameters;
	}

	/**
	 * Each looked-up value is cast to String, so the map must hold strings under these five keys,
	 * which must stay identical to those in getParametersFromPanel for a round trip to work.
	 */
	@Override
    protected void syncPanelState(Map parameters) {
        fSenderField.setText((String)parameters.get("mail.smtp.sender"));
        fRecipientField.setText((String)parameters.get("mail.smtp.recipient"));
        fSMTPHostField.setText((String)parameters.get("mail.smtp.host"));
        fText.setText((String)parameters.get("mail.smtp.text"));
        fEmailSubject.setText((String)parameters.get("mail.smtp.host.title"));
    }

}
