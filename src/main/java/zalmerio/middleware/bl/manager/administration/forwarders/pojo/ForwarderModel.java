/*
 * Serializable data holder for a forwarder: an on/off flag, a JSON configuration object, a data
 * filter query with its filter info wrappers, and a status string, each exposed through a plain
 * getter and setter with no checks or copying.
 */
package zalmerio.middleware.bl.manager.administration.forwarders.pojo;

import java.util.List;

import org.json.simple.JSONObject;

import zalmerio.eye.data.forwarders.datafilters.DataFilterInfoWrapper;
import zalmerio.middleware.bl.commons.PlainModelType;

public class ForwarderModel extends PlainModelType{

	private static final long serialVersionUID = 3029522596576397764L;
	/**
	 * Text constants for the two states; nothing in this class ties them to the enabled flag or to
	 * status, so callers must keep those in step.
	 */
	public static final String ENABLED = "enabled";
	public static final String DISABLED = "disabled";

	private boolean enabled;
	private JSONObject configuration;
	private String dataFilterQuery;
	private List<DataFilterInfoWrapper> dataFilterInfoWrappers;
	/**
	 * Protected, unlike the other fields, so subclasses can set status directly.
	 */
	protected String status;

	public JSONObject getConfiguration() {
		return configuration;
	}

	public void setConfiguration(JSONObject configuration) {
		this.configuration = configuration;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getDataFilterQuery() {
		return dataFilterQuery;
	}

	public void setDataFilterQuery(String dataFilterQuery) {
		this.dataFilterQuery = dataFilterQuery;
	}

	public List<DataFilterInfoWrapper> getDataFilterInfoWrappers() {
		return dataFilterInfoWrappers;
	}

	public void setDataFilterInfoWrappers(List<DataFilterInfoWrapper> dataFilterInfoWrappers) {
		this.dataFilterInfoWrappers = dataFilterInfoWrappers;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
}
