/*
 * Holds eight optional Boolean UI flags that are written to JSON, each through
 * FalseBooleanSerializer. A flag that is never set stays null. The fields have package access, so
 * other classes in this package can reach them without the accessors.
 */
package zalmerio.middleware.bl.applications.appAdminActions.pojo.output;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import zalmerio.eye.util.json.FalseBooleanSerializer;

/**
 * Under NON_EMPTY Jackson leaves out a null flag, and for a non-null one it asks the property's
 * serializer whether the value counts as empty, so which values are dropped depends on
 * FalseBooleanSerializer.
 */
@JsonInclude(Include.NON_EMPTY)
public class AppIncludersUiInfo {
    
	/**
	 * Each field uses the same pair: the custom serializer writes the value, and as=Boolean.class
	 * fixes the type it is handled as.
	 */
	@JsonSerialize(using = FalseBooleanSerializer.class, as=Boolean.class )
	Boolean showClearCache;
	
	@JsonSerialize(using = FalseBooleanSerializer.class, as=Boolean.class )
	Boolean allowSetPageOrientation;
	
	@JsonSerialize(using = FalseBooleanSerializer.class, as=Boolean.class )
	Boolean allowEditCacheRetentionPeriod;

	@JsonSerialize(using = FalseBooleanSerializer.class, as=Boolean.class )
	Boolean showEditByAdminOnly;
	
	@JsonSerialize(using = FalseBooleanSerializer.class, as=Boolean.class )
	Boolean allowGadgetLevelInputs;
	  
	/**
	 * The JSON key comes from the accessor names, so it is allowMultiSelectLmitation as written;
	 * renaming the getter or field changes the key clients see.
	 */
	@JsonSerialize(using = FalseBooleanSerializer.class, as=Boolean.class )
	Boolean allowMultiSelectLmitation;
	  
	@JsonSerialize(using = FalseBooleanSerializer.class, as=Boolean.class )
	Boolean displayVisibleTo;
	  
	@JsonSerialize(using = FalseBooleanSerializer.class, as=Boolean.class )
	Boolean allowCopyLink;

	public Boolean getShowClearCache() {
		return showClearCache;
	}

	public void setShowClearCache(Boolean showClearCache) {
		this.showClearCache = showClearCache;
	}

	public Boolean getAllowSetPageOrientation() {
		return allowSetPageOrientation;
	}

	public void setAllowSetPageOrientation(Boolean allowSetPageOrientation) {
		this.allowSetPageOrientation = allowSetPageOrientation;
	}

	public Boolean getAllowEditCacheRetentionPeriod() {
		return allowEditCacheRetentionPeriod;
	}

	public void setAllowEditCacheRetentionPeriod(Boolean allowEditCacheRetentionPeriod) {
		this.allowEditCacheRetentionPeriod = allowEditCacheRetentionPeriod;
	}

	public Boolean getShowEditByAdminOnly() {
		return showEditByAdminOnly;
	}

	public void setShowEditByAdminOnly(Boolean showEditByAdminOnly) {
		this.showEditByAdminOnly = showEditByAdminOnly;
	}

	public Boolean getAllowGadgetLevelInputs() {
		return allowGadgetLevelInputs;
	}

	public void setAllowGadgetLevelInputs(Boolean allowGadgetLevelInputs) {
		this.allowGadgetLevelInputs = allowGadgetLevelInputs;
	}

	public Boolean getAllowMultiSelectLmitation() {
		return allowMultiSelectLmitation;
	}

	public void setAllowMultiSelectLmitation(Boolean allowMultiSelectLmitation) {
		this.allowMultiSelectLmitation = allowMultiSelectLmitation;
	}

	public Boolean getDisplayVisibleTo() {
		return displayVisibleTo;
	}

	public void setDisplayVisibleTo(Boolean displayVisibleTo) {
		this.displayVisibleTo = displayVisibleTo;
	}

	public Boolean getAllowCopyLink() {
		return allowCopyLink;
	}

	public void setAllowCopyLink(Boolean allowCopyLink) {
		this.allowCopyLink = allowCopyLink;
	}

	
	
}
