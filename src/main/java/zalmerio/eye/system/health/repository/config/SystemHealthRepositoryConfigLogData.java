/*
 * Describes a log module member as a health config entry with its name, log type and path to the
 * root, and keeps the log id in the inherited data field. The text line and the three-column HTML
 * row both turn the stored type code into a display name through SiteManagment when they render.
 */
package zalmerio.eye.system.health.repository.config;

import java.util.List;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.util.ModuleMembersUtil;

public class SystemHealthRepositoryConfigLogData extends SystemHealthRepositoryConfigMemberData {
	private static final long serialVersionUID = -1116264593171610684L;
	
	/**
	 * These default to null rather than the empty strings the sibling entries use, and only the
	 * member constructor fills them.
	 */
	protected String logType = null;
	protected String logPath = null;
	
	public SystemHealthRepositoryConfigLogData(){
	}
	
	public SystemHealthRepositoryConfigLogData(String key) {
		super(key);
	}
	
	public SystemHealthRepositoryConfigLogData(ModuleMember member) {
		// A member with id "abc" gets the key "log_abc".
		super("log_" + member.getId());
		setName(member.getName());
		setLogId(member.getId());
		setLogType(member.getLogType());
		setLogPath(ModuleMembersUtil.getPathToRoot(member.getId()));
	}
	public void setLogId(String logId) {
		// The log id shares the parent's data field, and getLogId casts it back, so anything else
		// stored there as a non-String makes getLogId throw ClassCastException.
		this.data = logId;
	}
	
	public String getLogId() {
		return (String)data;
	}
	public String getLogType() {
		return logType;
	}
	public void setLogType(String logType) {
		this.logType = logType;
	}
	public String getLogPath() {
		return logPath;
	}
	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}
	
	public void updateTextDescription(SystemHealthDataDescriptionRequest request) {
		StringBuilder buffer = request.getBuffer();
		
		buffer.append(request.getPrefix());
		buffer.append("Path: ").append(getLogPath());
		// The type code is mapped to a display name at render time and is not stored.
		buffer.append(" , Type: ").append(SiteManagment.getInstance().getLogTypeToName(getLogType()));
		buffer.append(" , Error: ").append(getErrorMessage());
		
		appendEndOfLine(buffer, request);
	}
	
	public void updateHtmlTableHeaderDescriptionData(SystemHealthDataDescriptionRequest request, GridTableModel gridTableModel) {
		// Three columns, filled in this order by updateHtmlDescriptionData.
		String[] columnNames = new String[]{"Log Path", "Type", "Problem Description"};
		String[] columnWidths = new String[]{"300px", "80px", ""};
		
		SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
	}
	
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, GridTableModel gridTableModel, List<GridValue[]> gridTableRows) 
	{
		// The header method must run first so the arrays hold all three cells.
		String []strings = new String[gridTableModel.getColumnsCount()];
		String []styles = new String[gridTableModel.getColumnsCount()];
		int index = 0;
		strings[index++] = doHTMLEncoding(getLogPath());
		strings[index++] = SiteManagment.getInstance().getLogTypeToName(getLogType());
		
		
		if(errorMessage.length() >= 0){
			// The severity color is set only on the problem cell.
			String severityColor = SystemHealthRepositoryData.getSeverityHtmlColor(getSeverity(), false);
			styles[index] = "color:" + severityColor + ";";
			strings[index++] = doHTMLEncoding(getErrorMessage());
		}else{
			strings[index++] = "&nbsp;";
		}
		
		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);		
	}
}
