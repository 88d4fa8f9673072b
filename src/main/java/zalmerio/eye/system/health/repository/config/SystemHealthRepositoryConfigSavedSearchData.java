/*
 * Builds a health-report entry for one saved search and renders it as a text line or as a
 * three-column HTML grid row. The SavedSearch constructor takes the key, name and id from the
 * search and uses its search term as the source. The header labels the second column "Search
 * Term", and the row method fills name, term and problem description in that order.
 */
package zalmerio.eye.system.health.repository.config;

import java.util.List;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthRepositoryConfigSavedSearchData extends SystemHealthRepositoryConfigMemberData {
    private static final long serialVersionUID = -5012049735946207222L;
    /**
     * Holds the saved search's term; it starts empty for the key-only constructors.
     */
    protected String source="";

    public SystemHealthRepositoryConfigSavedSearchData() {
        super();
    }
    
    public SystemHealthRepositoryConfigSavedSearchData(String key) {
        super(key);
    }

    public SystemHealthRepositoryConfigSavedSearchData(SavedSearch savedSearch) {
        // The key has no separator, so id "12" gives "savedSearch12"; the id also goes into the
        // inherited data slot, and this class has no typed getter for it.
        super("savedSearch"+savedSearch.getId());
        this.setName(savedSearch.getName());
        this.setData(savedSearch.getId());
        this.setSource(savedSearch.getSearchTerm());
    }
    
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Writes "Name: a , Source: b , Error: c" after the prefix; the text form still says Source
     * although the HTML header says Search Term.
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
        // The row method must fill these three columns in this order.
        String[] columnNames = new String[] {"Name", "Search Term","Problem Description"};
        String[] columnWidths = new String[] {"200px", "200px", ""};
        
        SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
    }

    public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest,
                                          GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {
        // Arrays are sized from the model's column count, as set by the header method.
        String[] strings = new String[gridTableModel.getColumnsCount()];
        String[] styles = new String[gridTableModel.getColumnsCount()];
        int index = 0;
        strings[index++] = this.doHTMLEncoding(this.getName());
        // An empty search term renders as &nbsp; rather than as an empty cell.
        strings[index++] = this.getSource().length() == 0 ? "&nbsp;" : this.doHTMLEncoding(this.getSource());
        
        if (this.errorMessage.length() >= 0) {
            // The problem cell is colored by severity, and newlines in the encoded message become
            // <br>.
            String severityColor = SystemHealthRepositoryData.getSeverityHtmlColor(this.getSeverity(), false);
            styles[index] = "color:" + severityColor + ";";
            String errorMessage = this.doHTMLEncoding(this.getErrorMessage());
            errorMessage = ZalmerioUtil.replaceAll(errorMessage, "\n", "<br>");
            strings[index++] = errorMessage;
        }
        else{
            strings[index++] = "&nbsp;";
        }
        SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);
    }

}
