/*
 * Registers the extended email alert action: each getEditor call returns a new
 * SpecialSendSMTPMailActionEditor, and the display name is a fixed English string whatever locale
 * is passed.
 */
package com.dorratra.field.custom.alertaction.workstation;

import com.dorratra.introscope.console.thornhill.manager.alertaction.AAlertActionEditor;
import com.dorratra.introscope.console.thornhill.manager.alertaction.ASimpleAlertActionModule;

import java.util.Locale;

public class SpecialEMailActionModule extends
		ASimpleAlertActionModule {

	@Override
	public AAlertActionEditor getEditor() {
		return new SpecialSendSMTPMailActionEditor();
	}

	@Override
	public String getLocalizedName(Locale locale) {
		return "Extended Email Action";
	}
}
