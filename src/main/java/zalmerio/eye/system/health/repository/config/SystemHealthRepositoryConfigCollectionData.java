/*
 * Describes a log collection unit as a health config entry with a name, policy name and source,
 * and renders it as a text line or an HTML grid row. The constructor builds the key from the unit
 * id and turns the source log id into a path to the root when the module member can be found. The
 * header method sets four columns, and updateHtmlDescriptionData fills them in the same order.
 */
package zalmerio.eye.system.health.repository.config;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.io.IOException;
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

public class SystemHealthRepositoryConfigCollectionData extends SystemHealthRepositoryConfigMemberData {
	private static final long serialVersionUID = 4244830502843241685L;
	
	/**
	 * Both fields default to empty strings, so the length checks in the HTML row work unless a
	 * setter stores null.
	 */
	protected String policyName = "";
	protected String source = "";
	
	public SystemHealthRepositoryConfigCollectionData() {
	}
	
	public SystemHealthRepositoryConfigCollectionData(String key) {
		super(key);
	}

	public SystemHealthRepositoryConfigCollectionData(CollectionUnit cu) {
		// A unit with id 42 gets the key "collection_42".
		super("collection_" + cu.getId());
		setName(cu.getName());
		
		LogCollectionPolicy policy = cu.getLogCollectionPolicy();
		if(policy != null){
			setPolicyName(policy.getName());
		}
		
		String logId = LogCollectionHelper.getSourceLog(cu);
		if(logId != null){
			// The raw log id is kept as a fallback when no module member resolves.
			source = logId;
			ModuleMember member = null;
			// An IOException is swallowed, which leaves member null so the source stays the raw
			// log id.
			try {
				member = SiteManagment.getInstance().getModuleMember(logId);
			} catch (IOException e) {
			}
			if(member != null){
				source = ModuleMembersUtil.getPathToRoot(member.getId());
			}
		}
	}

	public String getPolicyName() {
		return policyName;
	}
	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public void updateTextDescription(SystemHealthDataDescriptionRequest request) {
		StringBuilder buffer = request.getBuffer();
		
		buffer.append(request.getPrefix());
		buffer.append("Name: ").append(getName());
		buffer.append(" , Policy: ").append(getPolicyName());
		buffer.append(" , Source: ").append(getSource());
		buffer.append(" , Error: ").append(getErrorMessage());
		
		// appendEndOfLine, inherited from the parent, closes the line according to the request.
		appendEndOfLine(buffer, request);
	}
	
	public void updateHtmlTableHeaderDescriptionData(SystemHealthDataDescriptionRequest request, GridTableModel gridTableModel) {
		// This order must match the order strings are filled in updateHtmlDescriptionData, and the
		// empty width leaves the last column unsized.
		String[] columnNames = new String[]{"Name", "Policy", "Source", "Problem Description"};
		String[] columnWidths = new String[]{"200px", "200px", "250px", ""};
		
		SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
	}
	
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest, GridTableModel gridTableModel, List<GridValue[]> gridTableRows) 
	{
		// Both arrays are sized by the model's column count, so the header method must run first;
		// with fewer than four columns, the writes below go out of bounds.
		String []strings = new String[gridTableModel.getColumnsCount()];
		String []styles = new String[gridTableModel.getColumnsCount()];
		int index = 0;
		strings[index++] = doHTMLEncoding(getName());
		// An empty policy or source becomes a non-breaking space so the cell still renders.
		strings[index++] = (getPolicyName().length() == 0 ? "&nbsp;" : doHTMLEncoding(getPolicyName()));
		strings[index++] = (getSource().length() == 0 ? "&nbsp;" : doHTMLEncoding(getSource()));
		
		
		if(errorMessage.length() >= 0){
			// Only the problem cell gets a severity color, and the other style slots stay null.
			String severityColor = SystemHealthRepositoryData.getSeverityHtmlColor(getSeverity(), false);
			styles[index] = "color:" + severityColor + ";";
			strings[index++] = doHTMLEncoding(getErrorMessage());
		}else{
			strings[index++] = "&nbsp;";
		}

		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);		
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
}
