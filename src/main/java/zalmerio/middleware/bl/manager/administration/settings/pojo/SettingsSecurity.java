/*
 * Serializable holder for a security section: an on/off flag, a login URL, a list of selectable
 * types, the chosen type ids, and a multiple-table view for choosing them. Jackson skips the
 * availableTypes property when mapping this class to or from JSON, so that list moves only through
 * its Java accessors.
 */
package zalmerio.middleware.bl.manager.administration.settings.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import zalmerio.middleware.bl.commons.view.multipletable.MultipleTableView;

@JsonIgnoreProperties("availableTypes")
public class SettingsSecurity implements Serializable{
	private static final long serialVersionUID = 7339888462907517772L;
	private boolean activateSecurity;
	private String loginUrl;
	/**
	 * Starts as null, and since JSON handling ignores it, only setAvailableTypes fills it.
	 */
	private List<SettingsSecurityType> availableTypes=null;
	private List<String> selectedAuthTypes;
	private MultipleTableView authTypesSelectionTable;
	public SettingsSecurity() {
		
	}
	
	
	public SettingsSecurity(MultipleTableView authTypesSelectionTable) {
		this.authTypesSelectionTable = authTypesSelectionTable;
	}


	




	/**
	 * Returns Object although the field is a MultipleTableView, so callers need a cast to use it
	 * as a view.
	 */
	public Object getAuthTypesSelectionTable() {
		return authTypesSelectionTable;
	}


	public void setAuthTypesSelectionTable(MultipleTableView authTypesSelectionTable) {
		this.authTypesSelectionTable = authTypesSelectionTable;
	}


	public boolean isActivateSecurity() {
		return activateSecurity;
	}

	public void setActivateSecurity(boolean activateSecurity) {
		this.activateSecurity = activateSecurity;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	public List<SettingsSecurityType> getAvailableTypes() {
		return availableTypes;
	}

	public void setAvailableTypes(List<SettingsSecurityType> availableTypes) {
		this.availableTypes = availableTypes;
	}
	
	public List<String> getSelectedAuthTypes() {
		return selectedAuthTypes;
	}


	public void setSelectedAuthTypes(List<String> selectedAuthTypes) {
		this.selectedAuthTypes = selectedAuthTypes;
	}
	
	
	
	
	
	

}
