/*
 * Bundles an app's UI flags, admin status, message map, time zone id and web base URL into one
 * object serialized by Jackson.
 */
package zalmerio.middleware.bl.applications.appAdminActions.pojo.output;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.Map;

/**
 * Class-level NON_DEFAULT omits a property whose value matches that of a fresh instance, so a null
 * isAdmin or fullscreenmessage is left out.
 */
@JsonInclude( Include.NON_DEFAULT )
public class GetAppIncludersOutput {
    
	/**
	 * Starts as a new AppIncludersUiInfo, so callers can fill its flags without creating one.
	 */
	AppIncludersUiInfo uiinfo = new AppIncludersUiInfo();
	
	Boolean isAdmin;
	
	Map<String, Object> fullscreenmessage;
	
	/**
	 * ALWAYS overrides the class rule, so these two appear even when null.
	 */
	@JsonInclude( Include.ALWAYS)
	String timezoneID;
	
	@JsonInclude( Include.ALWAYS)
	String webBaseUrl;
    


	public AppIncludersUiInfo getUiinfo() {
		return uiinfo;
	}
	
	public void setUiinfo(AppIncludersUiInfo uiinfo) {
		this.uiinfo = uiinfo;
	}

	
	public Boolean getIsAdmin() {
		return isAdmin;
	}

	
	public void setIsAdmin(Boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	
	public Map<String, Object> getFullscreenmessage() {
		return fullscreenmessage;
	}

	
	public void setFullscreenmessage(Map<String, Object> fullscreenmessage) {
		this.fullscreenmessage = fullscreenmessage;
	}

	
	public String getTimezoneID() {
		return timezoneID;
	}
	
	public void setTimezoneID(String timezoneID) {
		this.timezoneID = timezoneID;
	}

	
	public String getWebBaseUrl() {
		return webBaseUrl;
	}

	
	public void setWebBaseUrl(String webBaseUrl) {
		this.webBaseUrl = webBaseUrl;
	}

	
	
	
	
}
