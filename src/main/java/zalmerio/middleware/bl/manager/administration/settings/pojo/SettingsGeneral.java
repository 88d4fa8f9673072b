/*
 * Groups three settings sections (basic, security and notifications) into one serializable holder.
 * The sections can be set together through the constructor or one at a time through setters.
 * Nothing is checked or copied, so each getter returns the stored object itself, and unset
 * sections stay null.
 */
package zalmerio.middleware.bl.manager.administration.settings.pojo;

import java.io.Serializable;

public class SettingsGeneral implements Serializable {

	private static final long serialVersionUID = 3521436413286673016L;
	/**
	 * Holds a SettingsBasic, not a SettingsGeneral; its accessors getSettingsGeneral and
	 * setSettingsGeneral keep that naming.
	 */
	private SettingsBasic settingsGeneral;
	private SettingsSecurity settingsSecurity;
	private SettingsNotifications settingsNotifications;
	
	public SettingsGeneral() {
		
	}
	
	public SettingsGeneral(SettingsBasic settingsGeneral,
			SettingsSecurity settingsSecurity,
			SettingsNotifications settingsNotifications) {
		this.settingsGeneral = settingsGeneral;
		this.settingsSecurity = settingsSecurity;
		this.settingsNotifications = settingsNotifications;
	}

	public SettingsBasic getSettingsGeneral() {
		return settingsGeneral;
	}

	public void setSettingsGeneral(SettingsBasic settingsGeneral) {
		this.settingsGeneral = settingsGeneral;
	}

	public SettingsSecurity getSettingsSecurity() {
		return settingsSecurity;
	}

	public void setSettingsSecurity(SettingsSecurity settingsSecurity) {
		this.settingsSecurity = settingsSecurity;
	}

	public SettingsNotifications getSettingsNotifications() {
		return settingsNotifications;
	}

	public void setSettingsNotifications(SettingsNotifications settingsNotifications) {
		this.settingsNotifications = settingsNotifications;
	}
	
	
	
	
}
