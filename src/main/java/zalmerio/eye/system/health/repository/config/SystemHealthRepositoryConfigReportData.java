/*
 * Builds a health-report entry for one configured report and renders it as a text line or as a
 * three-column HTML grid row. The Report constructor sets the key, name and report id. Only
 * reports of type "log" get a source: first the raw source element, then the log member's path to
 * root when that lookup yields a non-empty path. The header method and the row method must agree
 * on the column order: name, source, problem description.
 */
package zalmerio.eye.system.health.repository.config;

import java.util.List;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.reports.Report;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.util.ModuleMembersUtil;

public class SystemHealthRepositoryConfigReportData extends SystemHealthRepositoryConfigMemberData {
    
    private static final long serialVersionUID = -7172974476413633602L;
    
    /**
     * Stays empty for reports that are not of log type.
     */
    protected String source="";

    public SystemHealthRepositoryConfigReportData() {
        super();
    }
    
    public SystemHealthRepositoryConfigReportData(String key) {
        super(key);
    }

    /**
     * The key is "report_" plus the report id; for id "12" that is "report_12".
     */
    public SystemHealthRepositoryConfigReportData(Report report) {
        super("report_"+report.getId());
        this.setName(report.getReportName());
        this.setReportId(report.getId());
        
        
        // The type check ignores case, so "LOG" and "Log" also match.
        if(report.getReportType().equalsIgnoreCase("log")){
            String logId = report.getSourceByElement();
            if(logId != null){
                source = logId;
            }
            
            // Lookup failures are swallowed, so the source falls back to the raw log id.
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
        }
    }

    /**
     * The report id is kept in the inherited data slot and read back with a String cast.
     */
    public void setReportId(String id) {
        this.setData(id);
    }

    public String getReportId() {
        return (String)this.getData();
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Writes "Name: a , Source: b , Error: c" after the request prefix; this form has no Type
     * part.
     */
    public void updateTextDescription(SystemHealthDataDescriptionRequest request) {
        StringBuilder buffer = request.getBuffer();
        
        buffer.append(request.getPrefix());
        buffer.append("Name: ").append(this.getName());
        buffer.append(" , Source: ").append(this.getSource());        
        buffer.append(" , Error: ").append(this.getErrorMessage());
        
        appendEndOfLine(buffer, request);
   }

    public void updateHtmlTableHeaderDescriptionData(SystemHealthDataDescriptionRequest request, GridTableModel gridTableModel) {
        // Three columns, with the problem column left unsized; the row builder fills cells in this
        // order.
        String[] columnNames = new String[] {"Name", "Source","Problem Description"};
        String[] columnWidths = new String[] {"200px", "200px", ""};
        
        SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
    }

    public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest,
                                          GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {
        // Arrays follow the model's column count, which the header method above sets to three.
        String[] strings = new String[gridTableModel.getColumnsCount()];
        String[] styles = new String[gridTableModel.getColumnsCount()];
        int index = 0;
        strings[index++] = this.doHTMLEncoding(this.getName());
        // An empty source is shown as &nbsp; so the table cell is not left blank.
        strings[index++] = this.getSource().length() == 0 ? "&nbsp;" : this.doHTMLEncoding(this.getSource());
        
        if (this.errorMessage.length() >= 0) {
            // The problem cell is colored by severity; unlike the monitor and saved-search rows,
            // newlines in the message are not turned into <br>.
            String severityColor = SystemHealthRepositoryData.getSeverityHtmlColor(this.getSeverity(), false);
            styles[index] = "color:" + severityColor + ";";
            strings[index++] = this.doHTMLEncoding(this.getErrorMessage());
        } else{
            strings[index++] = "&nbsp;";
        }
        SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);
    }
}
