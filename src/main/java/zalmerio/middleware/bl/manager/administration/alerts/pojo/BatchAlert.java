/*
 * Describes an alert that runs a program or script with arguments, environment variables, a
 * working directory and an output target file. It can also export data using a chosen export
 * option, file path and file structure. The four export settings can be read and written together
 * as one map through getFieldsMap and setFieldsMap. exportOption also has a string view for
 * callers that work with names. getDetails builds a one-line summary from the path and arguments.
 */
package zalmerio.middleware.bl.manager.administration.alerts.pojo;

import java.util.HashMap;
import java.util.Map;

import zalmerio.middleware.bl.manager.administration.alerts.pojo.enums.BatchExportOptions;

public class BatchAlert extends Alert {

    private static final long serialVersionUID = -8438607356282615623L;
    /**
     * The same name Alert's JSON subtypes map to this class; getType returns it.
     */
    public static final String ALERT_KEY = "batch";
	private String path;
	private String arguments;
	private String envVars;
	private String workingDir;
	private String outTargetFile;
	private boolean addParams;
	private boolean exportData;
	private BatchExportOptions exportOption;
	private String exportFilePath;
	private String exportFileStructure;
	private Map<Object, Object> fieldsMap;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getArguments() {
		return arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	public String getEnvVars() {
		return envVars;
	}

	public void setEnvVars(String envVars) {
		this.envVars = envVars;
	}

	public String getWorkingDir() {
		return workingDir;
	}

	public void setWorkingDir(String workingDir) {
		this.workingDir = workingDir;
	}

	public String getOutTargetFile() {
		return outTargetFile;
	}

	public void setOutTargetFile(String outTargetFile) {
		this.outTargetFile = outTargetFile;
	}

	public boolean isAddParams() {
		return addParams;
	}

	public void setAddParams(boolean addParams) {
		this.addParams = addParams;
	}

	public BatchExportOptions getExportOption() {
		return exportOption;
	}

	public void setExportOption(BatchExportOptions exportOption) {
		this.exportOption = exportOption;
	}

	/**
	 * null clears the option. Any other string must match an enum constant name exactly, or
	 * valueOf throws IllegalArgumentException. Here even an empty string throws, whereas
	 * setFieldsMap ignores an empty string.
	 */
	public void setExportOptionString(String exportOption)
	{		
		this.exportOption = exportOption == null? null : BatchExportOptions.valueOf(exportOption);
	}
	
    public String getExportOptionString()
    {       
        // Gives the constant's toString form, or null when no option is set.
        return this.exportOption == null? null : this.exportOption.toString();
    }
	
	public String getExportFilePath() {
		return exportFilePath;
	}

	public void setExportFilePath(String exportFilePath) {
		this.exportFilePath = exportFilePath;
	}

	public boolean isExportData()
	{
		return exportData;
	}

	public void setExportData(boolean exportData)
	{
		this.exportData = exportData;
	}

	/**
	 * A new map is built on each call from the four export fields, so changes to the returned map
	 * do not reach the alert. exportOption goes in as the enum, not as a string, and setFieldsMap
	 * accepts either form back.
	 */
	public Map<Object , Object> getFieldsMap() {
		Map<Object, Object> fieldsMap = new HashMap<>();
		fieldsMap.put("exportData", this.isExportData());
		fieldsMap.put("exportOption", this.getExportOption());
		fieldsMap.put("exportFilePath", this.getExportFilePath());
		fieldsMap.put("exportFileStructure", this.getExportFileStructure());
		return fieldsMap;
	}

	/**
	 * Only keys present with non-null values are copied, so absent keys keep their current values.
	 * Values must already be Boolean or String (exportOption may also be a BatchExportOptions),
	 * or the cast throws. An empty exportOption string
	 * is ignored.
	 */
	public void setFieldsMap(Map<Object , Object> fieldsMap) {
		
		if(fieldsMap != null)
		{
			if(fieldsMap.get("exportData") != null)
				this.setExportData((Boolean)fieldsMap.get("exportData"));
			// A BatchExportOptions value is stored as is. Any other non-null value is cast to
			// String, so a value of another type throws ClassCastException.
			if(fieldsMap.get("exportOption") instanceof BatchExportOptions)
				this.setExportOption((BatchExportOptions)fieldsMap.get("exportOption"));
			else if(fieldsMap.get("exportOption") != null)
				if(((String)fieldsMap.get("exportOption")).length() > 0)
					this.setExportOption(BatchExportOptions.valueOf((String)fieldsMap.get("exportOption")));
			if(fieldsMap.get("exportFilePath") != null)
				this.setExportFilePath((String)fieldsMap.get("exportFilePath"));
			if(fieldsMap.get("exportFileStructure") != null)
				this.setExportFileStructure((String)fieldsMap.get("exportFileStructure"));
		}
		
	}

	@Override
	public String getType() {
		return ALERT_KEY;
	}

	/**
	 * For example, path "run.sh" with arguments "-v" gives "Program/Script Path: run.sh -v".
	 * Arguments with an empty or null path give "", because arguments are only shown after a path.
	 */
	@Override
	public String getDetails() {
		StringBuilder sb = new StringBuilder();
		if(path != null && path.length() > 0)
		{
			sb.append("Program/Script Path: " + path);
			if(getArguments() != null && getArguments().length() > 0)
			{
				sb.append(" " + getArguments());
			}
		}
		return sb.toString();
	}

	public String getExportFileStructure()
	{
		return exportFileStructure;
	}

	public void setExportFileStructure(String exportFileStructure)
	{
		this.exportFileStructure = exportFileStructure;
	}

}
