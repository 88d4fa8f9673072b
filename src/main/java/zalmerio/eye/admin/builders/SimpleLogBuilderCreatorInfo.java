/*
 * Holds, as a serializable value object, the settings used to create a simple log builder. These
 * are the record pattern, time zone id, charset, template id, path, dynamic-pattern flag, source
 * types with their ids, and host. Every field starts as null or false and is read and written only
 * through plain getters and setters, with no checks.
 */
package zalmerio.eye.admin.builders;

import java.io.Serializable;

public class SimpleLogBuilderCreatorInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the class's fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 7606695504170431263L;

	protected String pattern = null;

	protected String timezoneId = null;

	protected String charset = null;

	protected String templateId = null;

	protected String zalmerioPath = null;

	protected boolean buildDynamicPattern = false;

	// source types
	private String sourceTypes = null;

	/**
	 * Set independently of sourceTypes; nothing here keeps the two in step.
	 */
	private String sourceTypesIds = null;
	private String host = null;

	public SimpleLogBuilderCreatorInfo() {
		super();
	}

	public String getTimezoneId() {
		return timezoneId;
	}

	public void setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getZalmerioPath() {
		return zalmerioPath;
	}

	public void setZalmerioPath(String zalmerioPath) {
		this.zalmerioPath = zalmerioPath;
	}

	public boolean isBuildDynamicPattern() {
		return buildDynamicPattern;
	}

	public void setBuildDynamicPattern(boolean buildDynamicPattern) {
		this.buildDynamicPattern = buildDynamicPattern;
	}

	public void setSourceTypes(String sourceTypes) {
		this.sourceTypes = sourceTypes;
	}

	public String getSourceTypes() {
		return sourceTypes;
	}

	public void setSourceTypesIds(String sourceTypesIds) {
		this.sourceTypesIds = sourceTypesIds;
	}

	public String getSourceTypesIds() {
		return sourceTypesIds;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

}
