/*
 * Builds a health-report entry for one configured verifier and renders it either as one text line
 * or as one HTML grid row. The Verifier constructor derives the key, name, monitor id, a type
 * label and a source. A log verifier's source starts as its log id and is replaced by the log
 * member's path to root when that lookup yields a non-empty path. A search verifier's source is
 * its query, and a group keeps an empty source. The header method declares four columns, and the
 * row method must fill them in the same order: name, type, source, problem description.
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
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;

public class SystemHealthRepositoryConfigMonitorData extends SystemHealthRepositoryConfigMemberData {
    
    private static final long serialVersionUID = -3682367290161386532L;

    /**
     * Type label set by the Verifier constructor ("Log", "Search" or "Group"); it stays empty for
     * any other verifier kind.
     */
    protected String monitorType="";
    /**
     * Starts empty and keeps that value when the constructor sets nothing, as for a group
     * verifier.
     */
    protected String source="";

    public SystemHealthRepositoryConfigMonitorData() {
        super();
    }
    
    public SystemHealthRepositoryConfigMonitorData(String key) {
        super(key);
    }

    /**
     * The key is "monitor_" plus the verifier id, so verifier id "7" gives key "monitor_7"; the
     * same id is stored as the data value that getMonitorId reads back.
     */
    public SystemHealthRepositoryConfigMonitorData(Verifier ver) {
        super("monitor_"+ver.getId());
        this.setName(ver.getName());
        this.setMonitorId(ver.getId());
        
        if(ver instanceof LogVerifier){
            monitorType = "Log";
            String logId = ((LogVerifier) ver).getLogId();
            if(logId != null){
                source = logId;
            }
            
            // Any exception from the lookup is swallowed, leaving source as the raw log id; only a
            // non-empty path to root replaces it.
            if(logId != null && logId.length() > 0){
                try{
                    ModuleMember mem = SiteManagment.getInstance().getModuleMember(logId);
                    if(mem != null){
                        String path = ModuleMembersUtil.getPathToRoot(mem.getId());
                        if(path != null && path.length() > 0){
                            source = path;
                        }
                    }
                }catch(Exception e){}
            }
        }else if(ver instanceof SearchVerifier){
            monitorType = "Search";
            // The query is taken as returned, without the null check that log ids get.
            source = ((SearchVerifier)ver).getSearchQuery();
        }else if(ver instanceof MultiVerifier){
            monitorType = "Group";
        }
    }

    /**
     * The monitor id is kept in the inherited data slot; getMonitorId casts it back to String.
     */
    public void setMonitorId(String id) {
        this.setData(id);
    }

    public String getMonitorId() {
        return (String)this.getData();
    }
    
    /**
     * Appends after the request prefix one line such as "Name: a , Type: Log , Source: b , Error:
     * c", then appendEndOfLine ends it.
     */
    public void updateTextDescription(SystemHealthDataDescriptionRequest request) {
        StringBuilder buffer = request.getBuffer();
        
        buffer.append(request.getPrefix());
        buffer.append("Name: ").append(this.getName());
        buffer.append(" , Type: ").append(this.getMonitorType());
        buffer.append(" , Source: ").append(this.getSource());
        buffer.append(" , Error: ").append(this.getErrorMessage());
        
        appendEndOfLine(buffer, request);
   }
    
    public void updateHtmlTableHeaderDescriptionData(SystemHealthDataDescriptionRequest request, GridTableModel gridTableModel) {
        // The empty last width leaves the problem column unsized; the four names must line up with
        // the four cells filled in updateHtmlDescriptionData.
        String[] columnNames = new String[] {"Name", "Type", "Source","Problem Description"};
        String[] columnWidths = new String[] {"200px", "80px", "200px", ""};
        
        SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
    }

    public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest,
                                          GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {
        // Both arrays are sized from the model's column count, so this expects the header set
        // above; index points at the next cell to fill.
        String[] strings = new String[gridTableModel.getColumnsCount()];
        String[] styles = new String[gridTableModel.getColumnsCount()];
        int index = 0;
        strings[index++] = this.doHTMLEncoding(this.getName());
        // Unlike name and source, the type is put in without HTML encoding.
        strings[index++] = this.getMonitorType();
        strings[index++] = this.doHTMLEncoding(this.getSource());
        
        if (this.errorMessage.length() >= 0) {
            // The problem cell gets a color style from the severity, and only that cell has a
            // style; the other entries of styles stay null.
            String severityColor = SystemHealthRepositoryData.getSeverityHtmlColor(this.getSeverity(), false);
            styles[index] = "color:" + severityColor + ";";
            String errorMessage = this.doHTMLEncoding(this.getErrorMessage());
            // Newlines are turned into <br> after encoding, so multi-line errors keep their breaks
            // in the cell.
            errorMessage = ZalmerioUtil.replaceAll(errorMessage, "\n", "<br>");
            strings[index++] = errorMessage;
        }
        else{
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

    public String getMonitorType() {
        return monitorType;
    }

    public void setMonitorType(String monitorType) {
        this.monitorType = monitorType;
    }
    
    
}
