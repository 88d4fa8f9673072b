/*
 * Holds what a handler registers with an inventory for one entry: the handler to call back, the
 * path and name formats, the template file it came from, a source name, a log type and two flags.
 * Instances are mutable holders with no logic of their own.
 */
package zalmerio.eye.knowledge.log.template;

import java.io.File;

import zalmerio.eye.data.util.ZalmerioMessageFormat;

public class InventoryPathInfo {

	protected TemplateLogAdminHandler handler =  null;
	protected ZalmerioMessageFormat pathFormat = null;
	protected ZalmerioMessageFormat nameFormat = null;
	protected File templateFile = null;
	/**
	 * Validation is on unless cleared, and TemplateLogAdminHandler gives its results full accuracy
	 * only when this is false.
	 */
	protected boolean useValidation = true;
	/**
	 * Off by default; TemplateLogAdminHandler sets it to true only for entries built from a
	 * WinEventDataSource.
	 */
	protected boolean ignoreNameFormat = false;
	protected String logType = null;
	protected String sourceName = null;
	
	public TemplateLogAdminHandler getHandler() {
		return handler;
	}
	
	public void setHandler(TemplateLogAdminHandler handler) {
		this.handler = handler;
	}
	
	public ZalmerioMessageFormat getPathFormat() {
		return pathFormat;
	}
	
	public void setPathFormat(ZalmerioMessageFormat pathFormat) {
		this.pathFormat = pathFormat;
	}
	
	public ZalmerioMessageFormat getNameFormat() {
		return nameFormat;
	}
	
	public void setNameFormat(ZalmerioMessageFormat nameFormat) {
		this.nameFormat = nameFormat;
	}
	
	public File getTemplateFile() {
		return templateFile;
	}

	public void setTemplateFile(File templateFile) {
		this.templateFile = templateFile;
	}

	public boolean isUseValidation() {
		return useValidation;
	}

	public void setUseValidation(boolean useValidation) {
		this.useValidation = useValidation;
	}

	public boolean isIgnoreNameFormat() {
		return ignoreNameFormat;
	}

	public void setIgnoreNameFormat(boolean ignoreNameFormat) {
		this.ignoreNameFormat = ignoreNameFormat;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	
}
