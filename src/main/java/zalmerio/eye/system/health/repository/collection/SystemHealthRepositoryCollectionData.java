/*
 * Turns collected data-volume statistics into a plain-text report and into HTML for the system
 * health page. The statistics are one overall aggregate plus four group maps (applications, hosts,
 * policies, folders) and a map of individual logs. The text path writes an overview line, then
 * every group sorted by size. The HTML path writes an overview table, a filter bar and one hidden
 * or visible table per group and for logs. The filter read through getCollectionDataFilter drives
 * view type, sorting, business-hours split and name matching, and a shared comparator orders every
 * table. For a drill-down view, the members of a module restrict which group and log rows are
 * shown.
 */
package zalmerio.eye.system.health.repository.collection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthUIWidgetTableData;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.system.health.ui.SystemHealthViewModel;
import zalmerio.eye.system.health.ui.collection.SystemHealthCollectionDataUIRequest;
import zalmerio.eye.system.health.ui.collection.SystemHealthCollectionDataUIRequestFilter;
import zalmerio.eye.system.health.ui.collection.SystemHealthCollectionGroupChildrenDataUIRequest;
import zalmerio.eye.system.health.ui.collection.SystemHealthCollectionGroupDataWrapper;
import zalmerio.eye.util.BusinessHoursUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Holds the per-group and per-log volume data and renders it. The render methods read the map
 * fields on each call, so replacing a map through a setter affects the next rendering.
 */
public class SystemHealthRepositoryCollectionData extends SystemHealthRepositoryData {

    private static final long serialVersionUID = -618409748937656515L;
    
    /**
     * Returned by getSummary. It starts empty rather than null, so callers can append it without a
     * null check.
     */
    protected String summary = ""; 
    
    /**
     * Aggregate over all collected data. When null, the text and HTML overviews leave out their
     * figures, but the group listings are still produced.
     */
    protected SystemHealthRepositoryCollectionGroupData allData = null;
    
    /**
     * The four group maps are keyed by a group key. When a drill-down restricts modules, the
     * render code compares only the part of the key after its first '-' with module ids.
     * getCollectionGroupData(int, ...) reaches these maps with group types 2 to 5.
     */
    protected HashMap<String, SystemHealthRepositoryCollectionGroupData> applicationsCollections = new HashMap<String, SystemHealthRepositoryCollectionGroupData>();
    protected HashMap<String, SystemHealthRepositoryCollectionGroupData> hostsCollections = new HashMap<String, SystemHealthRepositoryCollectionGroupData>();
    protected HashMap<String, SystemHealthRepositoryCollectionGroupData> foldersCollections = new HashMap<String, SystemHealthRepositoryCollectionGroupData>();
    protected HashMap<String, SystemHealthRepositoryCollectionGroupData> policiesCollections = new HashMap<String, SystemHealthRepositoryCollectionGroupData>();
    
    /**
     * Per-log statistics. They count toward the "has data" checks and are rendered in their own
     * HTML table, but the text report lists only the four group maps.
     */
    protected HashMap<String, SystemHealthRepositoryCollectionLogData> logsCollections = new HashMap<String, SystemHealthRepositoryCollectionLogData>();
    
    /**
     * -1 means no severity is known. In that case the HTML license text is written without a
     * severity CSS class.
     */
    protected int licenseSeverity = -1;
    /**
     * A null message suppresses the license field in both the text and the HTML overview, even
     * when the data volume is limited.
     */
    protected String licenseMessage = null;
    
    public SystemHealthRepositoryCollectionData(){
    }
    
    public SystemHealthRepositoryCollectionData(String key){
        super(key);
    }
    
    @Override
    public String getSummary(){
        return summary;
    }
    
    @Override
    protected void updateTextDescriptionData(SystemHealthDataDescriptionRequest request){
    	// Read once per call and passed down to the group writer, so the overview and every group
    	// line use the same all/business/non-business layout.
    	boolean businessHoursEnabled = BusinessHoursUtil.getInstance().isEnabled(); 
		boolean hasApplications = ((applicationsCollections != null) && (applicationsCollections.size() > 0));
		boolean hasHosts = ((hostsCollections != null) && (hostsCollections.size() > 0));
		boolean hasPolicies = ((policiesCollections != null) && (policiesCollections.size() > 0));
		boolean hasFolders = ((foldersCollections != null) && (foldersCollections.size() > 0));
		boolean hasLogs = ((logsCollections != null) && (logsCollections.size() > 0));
		// Nothing at all is written, not even the prefix, unless at least one of the five maps has
		// an entry. A null map counts as empty here.
		boolean hasData = (hasApplications || hasHosts || hasPolicies || hasFolders || hasLogs);
		if(hasData){
    	    String prefix = request.getPrefix();
    		StringBuilder buffer = request.getBuffer();
    		// The overview line needs the aggregate. Without it, the group sections below are
    		// still written.
    		SystemHealthRepositoryCollectionGroupData collectionGroupData = getAllData();
            if(collectionGroupData != null){
                if(prefix != null){
                    buffer.append(prefix);
                    buffer.append("\t");
                }
                buffer.append("Overview: ");
                buffer.append("Number of Logs: ");
                buffer.append(ZalmerioUtil.formatNumber(collectionGroupData.getLogsCount()));
                buffer.append(", Total Size: ");
                buffer.append(collectionGroupData.formatVolume(collectionGroupData.getSize()));
                buffer.append(", Today: ");
                // With business hours enabled, each figure is written as three values: index 0
                // "All", 1 "Business" and 2 "Non-Business". For example, "[All: x, Business: y,
                // Non-Business: z]". Otherwise only index 0 is written.
                if(businessHoursEnabled){
                	buffer.append("[All: ");
                	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getToday(0)));
                	buffer.append(", Business: ");
                	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getToday(1)));
                	buffer.append(", Non-Business: ");
                	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getToday(2)));
                	buffer.append("]");
                }
                else{
                	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getToday(0)));
                }
                buffer.append(", Last Hour: ");
                buffer.append(collectionGroupData.formatVolume(collectionGroupData.getHourly()));
                buffer.append(", Average Daily Size (last 7 days): ");
                if(businessHoursEnabled){
                	buffer.append("[All: ");
                	// The average is cast to long before formatting, so the fraction is dropped.
                	// For example, 1536.9 becomes 1536.
                	buffer.append(collectionGroupData.formatVolume((long)collectionGroupData.getAvgLast7Days(0)));
                	buffer.append(", Business: ");
                	buffer.append(collectionGroupData.formatVolume((long)collectionGroupData.getAvgLast7Days(1)));
                	buffer.append(", Non-Business: ");
                	buffer.append(collectionGroupData.formatVolume((long)collectionGroupData.getAvgLast7Days(2)));
                	buffer.append("]");
                }
                else{
                	buffer.append(collectionGroupData.formatVolume((long)collectionGroupData.getAvgLast7Days(0)));
                }
                buffer.append(", Max Daily Size (last 7 days): ");
                if(businessHoursEnabled){
                	buffer.append("[All: ");
                	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getMaxLast7Days(0)));
                	buffer.append(", Business: ");
                	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getMaxLast7Days(1)));
                	buffer.append(", Non-Business: ");
                	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getMaxLast7Days(2)));
                	buffer.append("]");
                }
                else{
                	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getMaxLast7Days(0)));
                }
                buffer.append(", Min Daily Size (last 7 days): ");
                if(businessHoursEnabled){
                	buffer.append("[All: ");
                	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getMinLast7Days(0)));
                	buffer.append(", Business: ");
                	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getMinLast7Days(1)));
                	buffer.append(", Non-Business: ");
                	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getMinLast7Days(2)));
                	buffer.append("]");
                }
                else{
                	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getMinLast7Days(0)));
                }
                String licenseText = getLicenseMessage();
                // The license part is added only when the site reports a limited data volume and a
                // license message has been set.
                if(SiteManagment.getInstance().getZalmerioManagment().isDataVolumeLimited() && (licenseText != null)){
                    buffer.append(", License: ");
                    buffer.append(licenseText);
                }
            	appendEndOfLine(buffer, request);
            }
    		
    		// Order by 2 is size, and direction 1 keeps the comparator's larger-first sign. For
    		// example, groups of 500 and 300 are listed 500 first, and equal sizes fall back to
    		// name order.
    		SystemHealthRepositoryCollectionDataComparator comparator = new SystemHealthRepositoryCollectionDataComparator(); 
    		comparator.setOrderBy(2);
    		comparator.setOrderByDirection(1);
    		
    		// group types: 2 = applications, 3 = hosts, 5 = policies, 4 = folders
    		updateGroupTextDescriptionData(request, applicationsCollections, 2, comparator, businessHoursEnabled);
    		updateGroupTextDescriptionData(request, hostsCollections, SystemHealthRepositoryCollectionGroupData.HOST, comparator, businessHoursEnabled);
    		updateGroupTextDescriptionData(request, policiesCollections, SystemHealthRepositoryCollectionGroupData.COLLECTION_POLICY, comparator, businessHoursEnabled);
            updateGroupTextDescriptionData(request, foldersCollections, SystemHealthRepositoryCollectionGroupData.FOLDER, comparator, businessHoursEnabled);
    		// Ends the whole description block with one more line end after the last group
    		// section.
    		appendEndOfLine(buffer, request);
		}
    }
    
    /**
     * Writes a title line for one group type and then one indented line per entry, sorted by the
     * given comparator. A map with no entries still gets its title line and the closing line end.
     */
    protected void updateGroupTextDescriptionData(
            SystemHealthDataDescriptionRequest request, 
            HashMap<String, SystemHealthRepositoryCollectionGroupData> group,
            int type,
            SystemHealthRepositoryCollectionDataComparator comparator,
            boolean businessHoursEnabled){
        String prefix = request.getPrefix();
		StringBuilder buffer = request.getBuffer();
		
		// A non-null prefix is followed by a tab on every line. The title then adds one tab and
		// each entry adds two, which nests the entries under their title.
		if(prefix != null){
            buffer.append(prefix);
            buffer.append("\t");
        }
		buffer.append("\t");
        String title = SystemHealthRepositoryCollectionGroupData.getTypeDisplayName(type) + ": ";
        buffer.append(title);
        
    	appendEndOfLine(buffer, request);

		Collection<SystemHealthRepositoryCollectionGroupData> vals = group.values();
		// The values are copied into an array and sorted there, so the map itself is never
		// reordered.
		SystemHealthRepositoryCollectionGroupData[] data = vals.toArray(new SystemHealthRepositoryCollectionGroupData[vals.size()]);
		Arrays.sort(data, comparator);
		
		for(int i = 0; i < data.length; i++){
            if(prefix != null){
                buffer.append(prefix);
                buffer.append("\t");
            }
		    
            buffer.append("\t\t");
		    
		    SystemHealthRepositoryCollectionGroupData collectionGroupData = data[i];
			buffer.append("Name: ");
            buffer.append(collectionGroupData.getName());
            buffer.append(", Total: ");
            buffer.append(collectionGroupData.formatVolume(collectionGroupData.getSize()));
            buffer.append(", Today: ");
            if(businessHoursEnabled){
            	buffer.append("[All: ");
            	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getToday(0)));
            	buffer.append(", Business: ");
            	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getToday(1)));
            	buffer.append(", Non-Business: ");
            	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getToday(2)));
            	buffer.append("]");
            }
            else{
            	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getToday(0)));
            }
            buffer.append(", Last Hour: ");
            buffer.append(collectionGroupData.formatVolume(collectionGroupData.getHourly()));
            buffer.append(", Average Daily Size (last 7 days): ");
            if(businessHoursEnabled){
            	buffer.append("[All: ");
            	buffer.append(collectionGroupData.formatVolume((long)collectionGroupData.getAvgLast7Days(0)));
            	buffer.append(", Business: ");
            	buffer.append(collectionGroupData.formatVolume((long)collectionGroupData.getAvgLast7Days(1)));
            	buffer.append(", Non-Business: ");
            	buffer.append(collectionGroupData.formatVolume((long)collectionGroupData.getAvgLast7Days(2)));
            	buffer.append("]");
            }
            else{
            	buffer.append(collectionGroupData.formatVolume((long)collectionGroupData.getAvgLast7Days(0)));
            }
            buffer.append(", Max Daily Size (last 7 days): ");
            if(businessHoursEnabled){
            	buffer.append("[All: ");
            	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getMaxLast7Days(0)));
            	buffer.append(", Business: ");
            	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getMaxLast7Days(1)));
            	buffer.append(", Non-Business: ");
            	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getMaxLast7Days(2)));
            	buffer.append("]");
            }
            else{
            	buffer.append(collectionGroupData.formatVolume(collectionGroupData.getMaxLast7Days(0)));
            }
            // Unlike the overview line, each group line ends with the last execution time and has
            // no minimum daily size.
            buffer.append(", Last Execution: ");
            buffer.append(collectionGroupData.getMaxDateDisplay());
            
            appendEndOfLine(buffer, request);
		}
		
		appendEndOfLine(buffer, request);
    }

    @Override
    public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest){
        // Wraps the whole collection view in one table row and delegates the cells to
        // updateAllGroupsHtmlDescriptionData.
        StringBuilder buffer = request.getBuffer();
        
        buffer.append("<tr>");
        
        SystemHealthCollectionDataUIRequest dataUiRequest = null;
        // A generic UI request is wrapped in a collection request, so the collection-specific
        // accessors (suffix, filter, children view) are always available below.
        if(uiRequest instanceof SystemHealthCollectionDataUIRequest){
            dataUiRequest = (SystemHealthCollectionDataUIRequest)uiRequest;
        }
        else{
            dataUiRequest = new SystemHealthCollectionDataUIRequest(uiRequest);
        }
        updateAllGroupsHtmlDescriptionData(request, dataUiRequest);
        
        buffer.append("</tr>");   
    }
    
    @Override
    public void updateFilterHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest){
        // Renders only the group and log tables, without the overview or filter bar. The cast
        // requires the caller to pass a SystemHealthCollectionDataUIRequest; any other request
        // type throws ClassCastException.
        updateAllGroupsHtmlDescriptionData0(request, (SystemHealthCollectionDataUIRequest)uiRequest);
    }
    
    /**
     * Looks for the filter first on a collection request itself, then in the view model's per-key
     * map under "collectionDataFilter". It returns null when neither source has one, and the
     * callers then use their built-in defaults.
     */
    protected SystemHealthCollectionDataUIRequestFilter getCollectionDataFilter(SystemHealthUIRequest uiRequest){
        if(uiRequest instanceof SystemHealthCollectionDataUIRequest){
            return ((SystemHealthCollectionDataUIRequest)uiRequest).getCollectionDataFilter();
        }
        
        SystemHealthViewModel model = uiRequest.getModel();
        if(model != null){
            HashMap<String, Object> keyModel = model.getKeyModel(uiRequest.getKey());
            if(keyModel != null){
                return (SystemHealthCollectionDataUIRequestFilter)keyModel.get("collectionDataFilter");
            }
        }
        
        return null;
    }
    
    protected void updateAllGroupsHtmlDescriptionData(
            SystemHealthDataDescriptionRequest request,
            SystemHealthCollectionDataUIRequest uiRequest){
        // Same emptiness test as the text path. Null maps count as empty.
        boolean hasApplications = ((applicationsCollections != null) && (applicationsCollections.size() > 0));
        boolean hasHosts = ((hostsCollections != null) && (hostsCollections.size() > 0));
        boolean hasPolicies = ((policiesCollections != null) && (policiesCollections.size() > 0));
        boolean hasFolders = ((foldersCollections != null) && (foldersCollections.size() > 0));
        boolean hasLogs = ((logsCollections != null) && (logsCollections.size() > 0));
        boolean hasData = (hasApplications || hasHosts || hasPolicies || hasFolders || hasLogs);
        
        StringBuilder buffer = request.getBuffer();
        if(hasData){
            buffer.append("<td>");
            buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
                
                // The filter bar is written before the tables on purpose.
                // updateFiltersDescriptionData writes its default values back into unset filter
                // fields, and updateAllGroupsHtmlDescriptionData0 reads those fields afterwards.
                updateOverviewDescriptionData(request, uiRequest);
                updateFiltersDescriptionData(request, uiRequest);
    
                buffer.append("<tr>");
                    // The wrapper cell id carries the request suffix, as do the other element ids
                    // written here, so several views on one page keep distinct ids.
                    buffer.append("<td id=\"collectionDataDivsWrapperCell").append(uiRequest.getSuffix()).append("\">");
                        updateAllGroupsHtmlDescriptionData0(request, uiRequest);
                    buffer.append("</td>");
                buffer.append("</tr>");
                
            buffer.append("</table>");
            buffer.append("</td>");
        }
        else{
            // With no data in any map, a single message cell replaces the overview, filters and
            // tables.
            buffer.append("<td style=\"padding-top:15px;\" class=\"").append("SYSTEM_HEALTH_TEXT").append("\">No data volume information is available</td>");
        }
    }
    
    /**
     * Writes the overview block: a header row and, when the aggregate exists, four rows of two
     * label/value pairs each, with a spacer cell between the pairs.
     */
    private void updateOverviewDescriptionData(
            SystemHealthDataDescriptionRequest request,
            SystemHealthCollectionDataUIRequest uiRequest
            ){
        StringBuilder buffer = request.getBuffer();
        
        buffer.append("<tr height=\"175px\">");
            buffer.append("<td style=\"padding:25px 0;\">");
                buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
                    buffer.append("<tr height=\"30px\">");
                        buffer.append("<td class=\"").append("SYSTEM_HEALTH_HEADER").append("\">Overview</td>");
                    buffer.append("</tr>");
                    
                    SystemHealthRepositoryCollectionGroupData collectionGroupData = getAllData();
                    if(collectionGroupData != null){
                        // Fixed at 0, so the overview always shows the "All" figures, whatever
                        // business-hours type the filter selects.
                        int businessHoursType = 0;
                        buffer.append("</tr>");
                        buffer.append("<tr height=\"30px\">");
                            buffer.append("<td class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT").append("\" style=\"width:110px;\">Number of Logs:</td>");
                            buffer.append("<td class=\"").append("SYSTEM_HEALTH_TEXT").append("\" style=\"width:130px;\">").append(ZalmerioUtil.formatNumber(collectionGroupData.getLogsCount())).append("</td>");

                            buffer.append("<td style=\"width:50px;\">&nbsp;</td>");
                            
                            buffer.append("<td class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT").append("\" style=\"width:200px;\">Average Daily Size (last 7 days):</td>");
                            // As in the text report, the average is cast to long and its fraction
                            // is dropped before formatting.
                            buffer.append("<td class=\"").append("SYSTEM_HEALTH_TEXT").append("\" style=\"width:250px;\">").append(collectionGroupData.formatVolume((long)collectionGroupData.getAvgLast7Days(businessHoursType))).append("</td>");
                            buffer.append("<td>&nbsp;</td>");
                        buffer.append("</tr>");
                        buffer.append("<tr height=\"30px\">");
                            buffer.append("<td class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT").append("\">Total Size:</td>");
                            buffer.append("<td class=\"").append("SYSTEM_HEALTH_TEXT").append("\">").append(collectionGroupData.formatVolume(collectionGroupData.getSize())).append("</td>");
                        
                        buffer.append("<td>&nbsp;</td>");
                            buffer.append("<td class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT").append("\">Max Daily Size (last 7 days):</td>");
                            buffer.append("<td class=\"").append("SYSTEM_HEALTH_TEXT").append("\">").append(collectionGroupData.formatVolume(collectionGroupData.getMaxLast7Days(businessHoursType))).append("</td>");
                            buffer.append("<td>&nbsp;</td>");
                        buffer.append("</tr>");
                        buffer.append("<tr height=\"30px\">");
                            buffer.append("<td class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT").append("\">Today:</td>");
                            buffer.append("<td class=\"").append("SYSTEM_HEALTH_TEXT").append("\">").append(collectionGroupData.formatVolume(collectionGroupData.getToday(businessHoursType))).append("</td>");
    
                            buffer.append("<td>&nbsp;</td>");
                            buffer.append("<td class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT").append("\">Min Daily Size (last 7 days):</td>");
                            buffer.append("<td class=\"").append("SYSTEM_HEALTH_TEXT").append("\">").append(collectionGroupData.formatVolume(collectionGroupData.getMinLast7Days(businessHoursType))).append("</td>");
                            buffer.append("<td>&nbsp;</td>");
                        buffer.append("</tr>");
                        buffer.append("<tr height=\"30px\">");
                            buffer.append("<td class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT").append("\">Last Hour:</td>");
                            buffer.append("<td class=\"").append("SYSTEM_HEALTH_TEXT").append("\">").append(collectionGroupData.formatVolume(collectionGroupData.getHourly())).append("</td>");
                            buffer.append("<td>&nbsp;</td>");
                            
                            // The license cell follows the same rule as the text report. It is
                            // filled only when the volume is limited and a message exists.
                            String licenseText = getLicenseMessage();
                            if(SiteManagment.getInstance().getZalmerioManagment().isDataVolumeLimited() && (licenseText != null)){
                                int licenseSeverity = getLicenseSeverity();
                                // With a known severity, the text is wrapped in a span whose class
                                // comes from getSeverityHtmlClass, which lets the page color it by
                                // severity.
                                if(licenseSeverity != -1){
                                    licenseText = "<span class=\"" + getSeverityHtmlClass(licenseSeverity) + "\">" + licenseText + "</span>";
                                }
                                
                                buffer.append("<td class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT").append("\">License:</td>");
                                buffer.append("<td class=\"").append("SYSTEM_HEALTH_TEXT").append("\">").append(licenseText).append("</td>");
                            }
                            else{
                                // Empty label and value cells keep the row's column count the same
                                // as when a license is shown.
                                buffer.append("<td class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT").append("\"></td>");
                                buffer.append("<td class=\"").append("SYSTEM_HEALTH_TEXT").append("\"></td>");
                            }
                            buffer.append("<td>&nbsp;</td>");
                        buffer.append("</tr>");
                    }
                        
                buffer.append("</table>");
            buffer.append("</td>");
        buffer.append("</tr>");
    }
    
    /**
     * Writes the filter bar: a header row and a row of drop-downs for view/hierarchy type, order
     * by, order direction and, when enabled, business hours, plus a name box and a Go button. Each
     * drop-down keeps its current value in a hidden input named "filter_<kind>Filter" plus the
     * suffix.
     */
    private void updateFiltersDescriptionData(
            SystemHealthDataDescriptionRequest request,
            SystemHealthCollectionDataUIRequest uiRequest
            ){
        // The children view (a drill-down) swaps the "View By" type drop-down for a hierarchy type
        // drop-down and anchors its pop-up lists to a different element.
        boolean isChildrenView = uiRequest.isChildrenView();
        String suffix = uiRequest.getSuffix();
        if(suffix == null){
            suffix = "";
        }
        
        StringBuilder buffer = request.getBuffer();
        
        SystemHealthCollectionDataUIRequestFilter collectionDataFilter = getCollectionDataFilter(uiRequest);
        
        // Defaults used when no filter exists or a field is -1. The type is 3, which
        // getCollectionGroupData(int, ...) maps to the hosts group. The order by is 0 and the
        // direction is 1.
        int selectedType = 3;
        int selectedHierarchyType = 0;
        int selectedOrderBy = 0;
        int selectedOrderByDirection = 1;
        int selectedBusinessHoursType = 0;
        String selectedName = "";
        // Fields still at -1 are filled in on the filter object itself. This lets later reads in
        // the same request, for example by updateAllGroupsHtmlDescriptionData0, see concrete
        // values. Fields that are already set are copied into the local selections instead.
        if(collectionDataFilter != null){
            if(collectionDataFilter.getType() == -1){
                collectionDataFilter.setType(selectedType);
            }
            else{
                selectedType = collectionDataFilter.getType();
            }
            if(collectionDataFilter.getHierarchyType() == -1){
                collectionDataFilter.setHierarchyType(selectedHierarchyType);
            }
            else{
                selectedHierarchyType = collectionDataFilter.getHierarchyType();
            }
            // The direction is written or read together with the order by, so it is defaulted only
            // when the order by is unset, whatever its own current value.
            if(collectionDataFilter.getOrderBy() == -1){
                collectionDataFilter.setOrderBy(selectedOrderBy);
                collectionDataFilter.setOrderByDirection(selectedOrderByDirection);
            }
            else{
                selectedOrderBy = collectionDataFilter.getOrderBy();
                selectedOrderByDirection = collectionDataFilter.getOrderByDirection();
            }
            if(collectionDataFilter.getBusinessHoursType() == -1){
                collectionDataFilter.setBusinessHoursType(selectedBusinessHoursType);
            }
            else{
            	selectedBusinessHoursType = collectionDataFilter.getBusinessHoursType();
            }
            // A null name leaves the selection empty. This matters because escapeHtml below needs
            // a non-null string.
            if(collectionDataFilter.getName() != null){
                selectedName = collectionDataFilter.getName();
            }
        }
        
        String baseDirectory = uiRequest.getBaseDirectory();
        // For PDF export, the drop-down arrow images are addressed from the base URL instead of
        // the base directory.
        if(uiRequest.isExportToPDF()){
            baseDirectory = uiRequest.getBaseUrl();
        }
        
        String positionRefDiv = "";
        // Passed as the second argument to every openSystemHealthCollectionDataFilterList call. It
        // stays empty outside the children view.
        if(isChildrenView){
            positionRefDiv = "systemHealthPopupDiv";
        }
        
        buffer.append("<tr height=\"45px\">");
            buffer.append("<td style=\"padding-top:10px;\">");
                buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
                    buffer.append("<tr height=\"20px\">");
                        
                        if(isChildrenView){
                            buffer.append("<td class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT").append("\" style=\"width:185px;\">Hierarchy Type</td>");
                            buffer.append("<td style=\"width:20px\">&nbsp;</td>");
                        }
                        else{
                            buffer.append("<td class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT").append("\" style=\"width:155px;\">View By</td>");
                            buffer.append("<td style=\"width:20px\">&nbsp;</td>");
                        }
                        
                        
                        buffer.append("<td class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT").append("\" style=\"width:255px;\" colspan=\"2\">Order By</td>");
                        
                        buffer.append("<td style=\"width:20px\">&nbsp;</td>");

                        // The business-hours header and its spacer are written only when enabled.
                        // The matching drop-down below uses the same flag, so header and value
                        // columns stay aligned.
                        boolean businessHoursEnabled = BusinessHoursUtil.getInstance().isEnabled();
                        if(businessHoursEnabled){
                        	buffer.append("<td class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT").append("\" style=\"width:280px;\">Time</td>");
                            buffer.append("<td style=\"width:20px\">&nbsp;</td>");
                        }
                        
                        buffer.append("<td class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_KEY_CONTENT_DATA_CELL_HEADER_TEXT").append("\" style=\"width:280px;\">Name</td>");
                        buffer.append("<td style=\"width:20px\">&nbsp;</td>");
                        
                        buffer.append("<td>&nbsp;</td>");    
                    buffer.append("</tr>");
                    buffer.append("<tr height=\"25px\">");
                    
                        if(isChildrenView){
                            // The hidden input holds the current hierarchy type as a number, and
                            // the visible cell shows its display text from
                            // getHierarchyTypeDisplay.
                            buffer.append("<td id=\"collectionDataHierarchyTypeFilterListPositionRef").append(suffix).append("\" style=\"width:155px;\">");
                                buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">");
                                    buffer.append("<tr>");
                                        buffer.append("<input type=\"hidden\" id=\"filter_hierarchyTypeFilter").append(suffix).append("\" name=\"filter_hierarchyTypeFilter").append(suffix)
                                        .append("\" value=\"").append(selectedHierarchyType).append("\">");
                                        buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_LEFT_CELL").append("\"></td>");
                                        // The pop-up call receives, in order: the position
                                        // reference cell id, the positionRefDiv element, the
                                        // filter kind, the hidden input id, the text cell id and
                                        // the children-view flag. The same argument layout is used
                                        // for every drop-down in this bar.
                                        buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_CENTER_CELL").append("\" style=\"cursor:pointer;\" onClick=\"javascript:"
                                                + "openSystemHealthCollectionDataFilterList('collectionDataHierarchyTypeFilterListPositionRef").append(suffix).append("', '").append(positionRefDiv).append("', 'hierarchyType', 'filter_hierarchyTypeFilter").append(suffix).append("', 'collectionDataHierarchyTypeFilterText").append(suffix).append("', '").append(isChildrenView).append("')\">");
                                            buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">");
                                                buffer.append("<tr>");
                                                    buffer.append("<td id=\"collectionDataHierarchyTypeFilterText").append(suffix).append("\" class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_SYSTEM_ALERTS_FILTER_CELL_TEXT").append("\" style=\"padding-left:5px;\"><nobr>").append(SystemHealthCollectionDataUIRequestFilter.getHierarchyTypeDisplay(selectedHierarchyType)).append("</nobr></td>");
                                                    buffer.append("<td style=\"width:8px; padding-right:5px;\">");
                                                        buffer.append("<a id=\"collectionDataHierarchyTypeFilterListLink").append(suffix).append("\" href=\"javascript:openSystemHealthCollectionDataFilterList('collectionDataHierarchyTypeFilterListPositionRef").append(suffix).append("', '").append(positionRefDiv).append("', 'hierarchyType', 'filter_hierarchyTypeFilter").append(suffix).append("', 'collectionDataHierarchyTypeFilterText").append(suffix).append("', '").append(isChildrenView).append("')\">");
                                                            buffer.append("<img border=\"0\" src=\"").append(baseDirectory).append("images/systemhealth/dropDownArrowDark.png\" style=\"vertical-align:middle\" />");
                                                        buffer.append("</a>");
                                                    buffer.append("</td>");
                                                buffer.append("</tr>");
                                            buffer.append("</table>");
                                        buffer.append("</td>");
                                        buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_RIGHT_CELL").append("\"></td>");
                                    buffer.append("</tr>");
                                buffer.append("</table>");
                            buffer.append("</td>");
                            
                            buffer.append("<td style=\"width:20px\">&nbsp;</td>");
                        }
                        else{
                            // Outside the children view, the first drop-down selects which group
                            // type's table is visible. Its text comes from the group type's
                            // display name.
                            buffer.append("<td id=\"collectionDataTypeFilterListPositionRef").append(suffix).append("\" style=\"width:155px;\">");
                                buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">");
                                    buffer.append("<tr>");
                                        buffer.append("<input type=\"hidden\" id=\"filter_typeFilter").append(suffix).append("\" name=\"filter_typeFilter").append(suffix)
                                        .append("\" value=\"").append(selectedType).append("\">");
                                        buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_LEFT_CELL").append("\"></td>");
                                        buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_CENTER_CELL").append("\" style=\"cursor:pointer;\" onClick=\"javascript:"
                                                + "openSystemHealthCollectionDataFilterList('collectionDataTypeFilterListPositionRef").append(suffix).append("', '").append(positionRefDiv).append("', 'type', 'filter_typeFilter").append(suffix).append("', 'collectionDataTypeFilterText").append(suffix).append("', '").append(isChildrenView).append("')\">");
                                            buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">");
                                                buffer.append("<tr>");
                                                    buffer.append("<td id=\"collectionDataTypeFilterText").append(suffix).append("\" class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_SYSTEM_ALERTS_FILTER_CELL_TEXT").append("\" style=\"padding-left:5px;\"><nobr>").append(SystemHealthRepositoryCollectionGroupData.getTypeDisplayName(selectedType)).append("</nobr></td>");
                                                    buffer.append("<td style=\"width:8px; padding-right:5px;\">");
                                                        buffer.append("<a id=\"collectionDataTypeFilterListLink").append(suffix).append("\" href=\"javascript:openSystemHealthCollectionDataFilterList('collectionDataTypeFilterListPositionRef").append(suffix).append("', '").append(positionRefDiv).append("', 'type', 'filter_typeFilter").append(suffix).append("', 'collectionDataTypeFilterText").append(suffix).append("', '").append(isChildrenView).append("')\">");
                                                            buffer.append("<img border=\"0\" src=\"").append(baseDirectory).append("images/systemhealth/dropDownArrowDark.png\" style=\"vertical-align:middle\" />");
                                                        buffer.append("</a>");
                                                    buffer.append("</td>");
                                                buffer.append("</tr>");
                                            buffer.append("</table>");
                                        buffer.append("</td>");
                                        buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_RIGHT_CELL").append("\"></td>");
                                    buffer.append("</tr>");
                                buffer.append("</table>");
                            buffer.append("</td>");
                            
                            buffer.append("<td style=\"width:20px\">&nbsp;</td>");
                        }
                        
                        // The order-by and direction drop-downs sit under the single "Order By"
                        // header, which spans two columns.
                        buffer.append("<td id=\"collectionDataOrderByFilterListPositionRef").append(suffix).append("\" style=\"width:135px;\">");
                            buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">");
                                buffer.append("<tr>");
                                    buffer.append("<input type=\"hidden\" id=\"filter_orderByFilter").append(suffix).append("\" name=\"filter_orderByFilter").append(suffix)
                                    .append("\" value=\"").append(selectedOrderBy).append("\">");
                                    buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_LEFT_CELL").append("\"></td>");
                                    buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_CENTER_CELL").append("\" style=\"cursor:pointer;\" onClick=\"javascript:"
                                            + "openSystemHealthCollectionDataFilterList('collectionDataOrderByFilterListPositionRef").append(suffix).append("', '").append(positionRefDiv).append("', 'orderBy', 'filter_orderByFilter").append(suffix).append("', 'collectionDataOrderByFilterText").append(suffix).append("', '").append(isChildrenView).append("')\">");
                                        buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">");
                                            buffer.append("<tr>");
                                                buffer.append("<td id=\"collectionDataOrderByFilterText").append(suffix).append("\" class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_SYSTEM_ALERTS_FILTER_CELL_TEXT").append("\" style=\"padding-left:5px;\"><nobr>").append(SystemHealthCollectionDataUIRequestFilter.getOrderByDisplay(selectedOrderBy)).append("</nobr></td>");
                                                buffer.append("<td style=\"width:8px; padding-right:5px;\">");
                                                    buffer.append("<a id=\"collectionDataOrderByFilterListLink").append(suffix).append("\" href=\"javascript:openSystemHealthCollectionDataFilterList('collectionDataOrderByFilterListPositionRef").append(suffix).append("', '").append(positionRefDiv).append("', 'orderBy', 'filter_orderByFilter").append(suffix).append("', 'collectionDataOrderByFilterText").append(suffix).append("', '").append(isChildrenView).append("')\">");
                                                        buffer.append("<img border=\"0\" src=\"").append(baseDirectory).append("images/systemhealth/dropDownArrowDark.png\" style=\"vertical-align:middle\" />");
                                                    buffer.append("</a>");
                                                buffer.append("</td>");
                                            buffer.append("</tr>");
                                        buffer.append("</table>");
                                    buffer.append("</td>");
                                    buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_RIGHT_CELL").append("\"></td>");
                                buffer.append("</tr>");
                            buffer.append("</table>");
                        buffer.append("</td>");
                        
                        buffer.append("<td id=\"collectionDataOrderByDirectionFilterListPositionRef").append(suffix).append("\" style=\"width:120px;\">");
                            buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">");
                                buffer.append("<tr>");
                                    buffer.append("<input type=\"hidden\" id=\"filter_orderByDirectionFilter").append(suffix).append("\" name=\"filter_orderByDirectionFilter").append(suffix).append("\" value=\"").append(selectedOrderByDirection).append("\">");
                                    buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_LEFT_CELL").append("\"></td>");
                                    buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_CENTER_CELL").append("\" style=\"cursor:pointer;\" onClick=\"javascript:"
                                            + "openSystemHealthCollectionDataFilterList('collectionDataOrderByDirectionFilterListPositionRef").append(suffix).append("', '").append(positionRefDiv).append("', 'orderByDirection', 'filter_orderByDirectionFilter").append(suffix).append("', 'collectionDataOrderByDirectionFilterText").append(suffix).append("', '").append(isChildrenView).append("')\">");
                                        buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">");
                                            buffer.append("<tr>");
                                                // The direction text comes from
                                                // getOrderByDirectionDisplay for the current
                                                // direction value. The default direction is 1.
                                                buffer.append("<td id=\"collectionDataOrderByDirectionFilterText").append(suffix).append("\" class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_SYSTEM_ALERTS_FILTER_CELL_TEXT").append("\" style=\"padding-left:5px;\"><nobr>").append(SystemHealthCollectionDataUIRequestFilter.getOrderByDirectionDisplay(selectedOrderByDirection)).append("</nobr></td>");
                                                buffer.append("<td style=\"width:8px; padding-right:5px;\">");
                                                    buffer.append("<a id=\"collectionDataOrderByDirectionFilterListLink").append(suffix).append("\" href=\"javascript:openSystemHealthCollectionDataFilterList('collectionDataOrderByDirectionFilterListPositionRef").append(suffix).append("', '").append(positionRefDiv).append("', 'orderByDirection', 'filter_orderByDirectionFilter").append(suffix).append("', 'collectionDataOrderByDirectionFilterText").append(suffix).append("', '").append(isChildrenView).append("')\">");
                                                        buffer.append("<img border=\"0\" src=\"").append(baseDirectory).append("images/systemhealth/dropDownArrowDark.png\" style=\"vertical-align:middle\" />");
                                                    buffer.append("</a>");
                                                buffer.append("</td>");
                                            buffer.append("</tr>");
                                        buffer.append("</table>");
                                    buffer.append("</td>");
                                    buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_RIGHT_CELL").append("\"></td>");
                                buffer.append("</tr>");
                            buffer.append("</table>");
                        buffer.append("</td>");

                        buffer.append("<td style=\"width:20px\">&nbsp;</td>");
                        
                        if(businessHoursEnabled){
                        	// The business-hours drop-down is written only when business hours are
                        	// enabled, matching its header cell.
                        	buffer.append("<td id=\"collectionDataBusinessHoursTypeFilterListPositionRef").append(suffix).append("\" style=\"width:180px;\">");
                            	buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">");
                                	buffer.append("<tr>");
                                    buffer.append("<input type=\"hidden\" id=\"filter_businessHoursTypeFilter").append(suffix).append("\" name=\"filter_businessHoursTypeFilter").append(suffix).append("\" value=\"").append(selectedBusinessHoursType).append("\">");
                                    buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_LEFT_CELL").append("\"></td>");
                                    buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_CENTER_CELL").append("\" style=\"cursor:pointer;\" onClick=\"javascript:"
                                            + "openSystemHealthCollectionDataFilterList('collectionDataBusinessHoursTypeFilterListPositionRef").append(suffix).append("', '").append(positionRefDiv).append("', 'businessHoursType', 'filter_businessHoursTypeFilter").append(suffix).append("', 'collectionDataBusinessHoursTypeFilterText").append(suffix).append("', '").append(isChildrenView).append("')\">");
                                	buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">");
                                    buffer.append("<tr>");
                                        buffer.append("<td id=\"collectionDataBusinessHoursTypeFilterText").append(suffix).append("\" class=\"").append("SYSTEM_HEALTH_RIGHT_DIV_SYSTEM_ALERTS_FILTER_CELL_TEXT").append("\" style=\"padding-left:5px;\"><nobr>").append(BusinessHoursUtil.getBusinessHoursTypeDisplay(selectedBusinessHoursType)).append("</nobr></td>");
                                        buffer.append("<td style=\"width:8px; padding-right:5px;\">");
                                            buffer.append("<a id=\"collectionDataBusinessHoursTypeFilterListLink").append(suffix).append("\" href=\"javascript:openSystemHealthCollectionDataFilterList('collectionDataBusinessHoursTypeFilterListPositionRef").append(suffix).append("', '").append(positionRefDiv).append("', 'businessHoursType', 'filter_businessHoursTypeFilter").append(suffix).append("', 'collectionDataBusinessHoursTypeFilterText").append(suffix).append("', '").append(isChildrenView).append("')\">");
                                                buffer.append("<img border=\"0\" src=\"").append(baseDirectory).append("images/systemhealth/dropDownArrowDark.png\" style=\"vertical-align:middle\" />");
                                            buffer.append("</a>");
                                        buffer.append("</td>");
                                    buffer.append("</tr>");
                                	buffer.append("</table>");
                                buffer.append("</td>");
                                buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_RIGHT_CELL").append("\"></td>");
                            buffer.append("</tr>");
                            buffer.append("</table>");
                        buffer.append("</td>");
                        
                        buffer.append("<td style=\"width:20px\">&nbsp;</td>");
                    	}
                        
                        buffer.append("<td style=\"width:280px;\">");
                            buffer.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">");
                                buffer.append("<tr>");
                                	buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_LEFT_CELL").append("\"></td>");
                                	buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_CENTER_CELL").append("\">");
                                		// In a PDF there is nothing to type into, so the current
                                		// name is written as escaped plain text. On the page, the
                                		// text box keeps it as its value and calls doCheckFilter
                                		// on key presses.
                                		if(uiRequest.isExportToPDF()){
                                		    buffer.append(escapeHtml(selectedName));
                                		}
                                		else{
                                		    // The second argument to doCheckFilter is the
                                		    // children-view flag, and the third is "Children" in
                                		    // that view and empty otherwise. The Go button passes
                                		    // the same pair.
                                		    buffer.append("<input type=\"text\" style=\"width:100%\" id=\"filter_nameFilter").append(suffix).append("\" name=\"filter_nameFilter").append(suffix).append("\" value=\"").append(escapeHtml(selectedName)).append("\"").append("  onKeyPress=\"javascript: return doCheckFilter(event, '").append(isChildrenView).append("', '").append(isChildrenView ? "Children" : "").append("')\">");
                                		}
                                	buffer.append("</td>");
                                	buffer.append("<td class=\"").append("SYSTEM_HEALTH_DROP_DOWN_RIGHT_CELL").append("\"></td>");
                                	
                                buffer.append("</tr>");
                            buffer.append("</table>");
                        buffer.append("</td>");
                        buffer.append("<td style=\"width:20px\">&nbsp;</td>");
                        
                        // The Go button is left out of PDF output. Each of its three cells calls
                        // goCollectionDataFilter with the same arguments, so a click anywhere on
                        // the button applies the filter.
                        if(!uiRequest.isExportToPDF()){
                            buffer.append("<td id=\"goFilterButton").append(suffix).append("\" class=\"").append("SYSTEM_HEALTH_SMALL_BUTTON_OUTER_CELL").append("\" style=\"width:60px; padding-left:10px;\">");
                                buffer.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
                                    buffer.append("<tr>");
                                        buffer.append("<td id=\"goFilterButtonLeft\" class=\"").append("SYSTEM_HEALTH_SMALL_BUTTON_CELL").append(" ").append("SYSTEM_HEALTH_SMALL_BUTTON_LEFT_CELL_BLUE").append("\" onClick=\"javascript:goCollectionDataFilter('name', '', '").append(isChildrenView).append("', '").append(isChildrenView ? "Children" : "").append("')\"></td>");
                                        buffer.append("<td id=\"goFilterButtonCenter\" class=\"").append("SYSTEM_HEALTH_SMALL_BUTTON_CELL").append(" ").append("SYSTEM_HEALTH_SMALL_BUTTON_CENTER_CELL_BLUE").append("\" onClick=\"javascript:goCollectionDataFilter('name', '', '").append(isChildrenView).append("', '").append(isChildrenView ? "Children" : "").append("')\" onMouseOver=\"javascript:onButtonOver('goFilterButton', 'true', 'BLUE', 'SMALL')\" onMouseOut=\"javascript:if(!document.all){onButtonOver('goFilterButton', 'false', 'BLUE', 'SMALL')}\" onMouseLeave=\"javascript:onButtonOver('goFilterButton', 'false', 'BLUE', 'SMALL')\">Go</td>");
                                        buffer.append("<td id=\"goFilterButtonRight\" class=\"").append("SYSTEM_HEALTH_SMALL_BUTTON_CELL").append(" ").append("SYSTEM_HEALTH_SMALL_BUTTON_RIGHT_CELL_BLUE").append("\" onClick=\"javascript:goCollectionDataFilter('name', '', '").append(isChildrenView).append("', '").append(isChildrenView ? "Children" : "").append("')\"></td>");
                                    buffer.append("</tr>");
                                buffer.append("</table>");
                            buffer.append("</td>");
                        }
                        buffer.append("<td>&nbsp;</td>");    
                    buffer.append("</tr>");
                buffer.append("</table>");
            buffer.append("</td>");
        buffer.append("</tr>");
    }
    
    // Escapes user-entered text before it is written into HTML markup.
    private static String escapeHtml(String text){
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time. For example, "<a&b>" becomes "&lt;a&amp;b&gt;". Null input
        // throws, so callers pass a non-null string.
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
    // Encodes text for use inside a JavaScript string literal.
    private static String escapeJavaScript(String text){
        // String.valueOf turns null into "null", so a null input never throws. Letters, digits,
        // '_', '-', '.' and space pass through unchanged.
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            if(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ' '){
                sb.append(c);
            }
            else{
                sb.append(String.format("\\u%04x", (int)c));
            }
        }
        return sb.toString();
    }
    
    /**
     * Renders the four group tables and the log table with a comparator built from the filter.
     * Used by the full view, the filter-only refresh and the children view.
     */
    private void updateAllGroupsHtmlDescriptionData0(
            SystemHealthDataDescriptionRequest request,
            SystemHealthCollectionDataUIRequest uiRequest){
        int selectedHierarchicType = 0;
        int selectedOrderBy = 0;
        int selectedOrderByDirection = 1;
        int businessHoursType = 0;
        
        SystemHealthCollectionDataUIRequestFilter collectionDataFilter = getCollectionDataFilter(uiRequest);
        // Only the order-by field is checked for -1. When it is set, the hierarchy type, direction
        // and business-hours type are read as they stand.
        if(collectionDataFilter != null && collectionDataFilter.getOrderBy() != -1){
            selectedHierarchicType = collectionDataFilter.getHierarchyType();
            selectedOrderBy = collectionDataFilter.getOrderBy();
            selectedOrderByDirection = collectionDataFilter.getOrderByDirection();
            businessHoursType = collectionDataFilter.getBusinessHoursType();
        }
        
        // One comparator serves all five tables, so every table is sorted by the same field,
        // direction and business-hours split.
        SystemHealthRepositoryCollectionDataComparator comparator = new SystemHealthRepositoryCollectionDataComparator(); 
        comparator.setOrderBy(selectedOrderBy);
        comparator.setOrderByDirection(selectedOrderByDirection);
        comparator.setBusinessHoursType(businessHoursType);
        
        // hierarchy type 1 shows logs only
        if(selectedHierarchicType != 1){
            updateSingleGroupHtmlDescriptionData(request, uiRequest, applicationsCollections, 2, comparator);
            updateSingleGroupHtmlDescriptionData(request, uiRequest, hostsCollections, SystemHealthRepositoryCollectionGroupData.HOST, comparator);
            updateSingleGroupHtmlDescriptionData(request, uiRequest, policiesCollections, SystemHealthRepositoryCollectionGroupData.COLLECTION_POLICY, comparator);
            updateSingleGroupHtmlDescriptionData(request, uiRequest, foldersCollections, SystemHealthRepositoryCollectionGroupData.FOLDER, comparator);
        }
        
        // The log table is rendered for every hierarchy type. With hierarchy type 1 it is the only
        // table.
        updateLogsHtmlDescriptionData(request, uiRequest, logsCollections, comparator);
    }

    /**
     * Filters one group map by the drill-down module set and by the name pattern, sorts the result
     * and renders its table. A null or empty map produces no output at all.
     */
    private void updateSingleGroupHtmlDescriptionData(
            SystemHealthDataDescriptionRequest request,
            SystemHealthCollectionDataUIRequest uiRequest,
            HashMap<String, SystemHealthRepositoryCollectionGroupData> group,
            int type,
            SystemHealthRepositoryCollectionDataComparator comparator
            ){
        if((group == null) || (group.size() == 0)){
            return;
        }
        
        Collection<SystemHealthRepositoryCollectionGroupData> vals = group.values();
        
        HashSet<String> includeModules = null;
        
        // Include sets exist only on a children request. Any other request shows every entry of
        // the map.
        if(uiRequest instanceof SystemHealthCollectionGroupChildrenDataUIRequest){
            includeModules = ((SystemHealthCollectionGroupChildrenDataUIRequest)uiRequest).getIncludeModules();                                    
        }
        if(includeModules != null){
             List<SystemHealthRepositoryCollectionGroupData> list = new ArrayList<SystemHealthRepositoryCollectionGroupData>();
             Iterator<SystemHealthRepositoryCollectionGroupData> it = vals.iterator();
             SystemHealthRepositoryCollectionGroupData groupData = null;
            while(it.hasNext()){
                groupData = it.next();
                String key = groupData.getKey();
                // The key is cut after its first '-' when that dash is not at position 0. For
                // example, "Module-abc" is compared as "abc" and "x-y-z" as "y-z", while "-abc" is
                // compared whole.
                int index = key.indexOf('-');
                if(index > 0){
                    key = key.substring(index + 1);
                }
                if(includeModules.contains(key)){
                    list.add(groupData);
                }
            }            
            // When the module restriction leaves nothing, this group's table is skipped entirely,
            // including its header.
            if(list.size() == 0){
                return;
            }
            
            vals = list;
        }
            
            SystemHealthCollectionDataUIRequestFilter collectionDataFilter = getCollectionDataFilter(uiRequest);
            // Name filtering applies only for a non-empty name and when the filter supplies a
            // compiled pattern. Otherwise all entries pass.
            if(collectionDataFilter != null && collectionDataFilter.getName() != null && collectionDataFilter.getName().length() > 0){
                Pattern namePattern = collectionDataFilter.getNamePattern();
                if(namePattern != null){
                    List<SystemHealthRepositoryCollectionGroupData> list = new ArrayList<SystemHealthRepositoryCollectionGroupData>();
                    Iterator<SystemHealthRepositoryCollectionGroupData> it = vals.iterator();
                    SystemHealthRepositoryCollectionGroupData groupData = null;
                    String name = null;
                    while(it.hasNext()){
                        groupData = it.next();
                        name = groupData.getName();
                        // The pattern is searched with find() in the lower-cased name, so it
                        // matches anywhere in the name. An empty result still yields the table
                        // with its header.
                        if(namePattern.matcher(name.toLowerCase()).find()){
                            list.add(groupData);
                        }
                    }        
                    vals = list;
                }
            }
    
            SystemHealthRepositoryCollectionGroupData[] data = vals.toArray(new SystemHealthRepositoryCollectionGroupData[vals.size()]);
            Arrays.sort(data, comparator);
            
            updateGroupHtmlDescriptionData(request, uiRequest, data, type);
    }
    
    /**
     * Writes one group's table inside a div. Only the div for the selected type is visible, except
     * in the children view, where all are visible.
     */
    private void updateGroupHtmlDescriptionData(SystemHealthDataDescriptionRequest request,
                                                SystemHealthCollectionDataUIRequest uiRequest,
                                                SystemHealthRepositoryCollectionGroupData[] data,
                                                int type){
        boolean isChildrenView = uiRequest.isChildrenView();
        String suffix = uiRequest.getSuffix();
        if(suffix == null){
            suffix = "";
        }
        
        StringBuilder buffer = request.getBuffer();
        
        String display = "none";
        int selectedType = 3;
        int selectedBusinessHoursType = 0;
        SystemHealthCollectionDataUIRequestFilter collectionDataFilter = getCollectionDataFilter(uiRequest);
        // Without a filter, or with an unset type, the selected type stays 3, so only the type 3
        // div is visible by default.
        if(collectionDataFilter != null && collectionDataFilter.getType() != -1){
            selectedType = collectionDataFilter.getType();
            selectedBusinessHoursType = collectionDataFilter.getBusinessHoursType();
        }
        
        if(type == selectedType || isChildrenView){
            display = "";
        }

        // -1 means no limit on the number of rows.
        int maxNumberOfResults = uiRequest.getMaxNumberOfResults();
        
        // The div id is the suffix, then "collectionDataDiv_", then the type number. For example,
        // an empty suffix and type 3 give "collectionDataDiv_3".
        buffer.append("<div id=\"").append(suffix).append("collectionDataDiv_").append(type).append("\" style=\"width:100%; display:").append(display).append(";\">");
            buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" cellpadding=\"0\">");
                buffer.append("<tr height=\"30px\">");
                    String title = SystemHealthRepositoryCollectionGroupData.getTypeDisplayName(type) + " Information";
                    
                    // The title names the limit only when rows are cut. For example, a limit of 50
                    // and 120 entries give "<type name> Information (50 out of 120)".
                    if((maxNumberOfResults != -1) && (data.length > maxNumberOfResults)){
                        title += " (" +  maxNumberOfResults + " out of " + data.length + ")"; 
                    }
                    
                    buffer.append("<td class=\"").append("SYSTEM_HEALTH_HEADER").append("\" style=\"padding-top:25px;\">").append(title).append("</td>");
                buffer.append("</tr>");
                buffer.append("<tr>");
                    buffer.append("<td>");
                    
                     // The id suffix joins the timestamp, the type and the machine UID with dots
                     // turned into underscores. For example, type 3 and UID "a.b" give
                     // "<timestamp>_3_a_b". It is stored on the request, which is then handed to
                     // row building and rendering.
                     String widgetTableIdSuffix = getTimestamp() + "_" + String.valueOf(type) + "_" + ZalmerioUtil.replaceAll(uiRequest.getMachineNameUid(), ".", "_"); 
                     uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);
                     
                     // The widget data is registered on the description request, and
                     // "widgetTable_" plus the suffix becomes its table id.
                     SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
                     widgetTableData.setWidgetTableId("widgetTable_" + uiRequest.getWidgetTableIdSuffix());
                     widgetTableData.setShowNumberOfResults(true);
                     widgetTableData.setResultsPluralText(SystemHealthRepositoryCollectionGroupData.getTypeResultsPluralText(type));
                     widgetTableData.setResultsSingularText(SystemHealthRepositoryCollectionGroupData.getTypeResultsSingularText(type));
                     request.addWidgetTableData(widgetTableData);
                     
                     
                     GridTableModel gridTableModel = new GridTableModel();
                     // Names, widths and types are parallel arrays with one entry per column, in
                     // display order. A width of "-1" is given to the Name column alone.
                     String[] columnNames = { 
                             "Name", 
                             "Total",
                             "Today",
                             "Last Hour",
                             "Avg Daily",
                             "Max Daily",
                             "Last Execution",
                             "Summary"
                     };
                     String[] columnWidths = {
                             "-1",
                             "50px",
                             "50px",
                             "70px",
                             "70px",
                             "70px",
                             "120px",
                             "150px"
                     };
                     // One type per column, the Name column differing from the other seven. It
                     // must stay in step with the names and widths above.
                     int[] columnTypes = {
                             3,
                             1,
                             1,
                             1,
                             1,
                             1,
                             1,
                             1
                     };
                     
                     SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths, columnTypes);
                     
                     List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();
                    
                    for(int i = 0; i < data.length; i++){
                        // The limit is checked against the position in the sorted array, so
                        // entries skipped by the key check below still use up places within the
                        // limit.
                        if((maxNumberOfResults != -1) && (i >= maxNumberOfResults)){
                            break;
                        }
                        
                        // With the property "systemHealth.ui.ignoreWebUtilKey" at its default
                        // true, entries whose key WebUtil.isContainSpecialCharecter flags are left
                        // out. Setting the property to false keeps every entry.
                        if(!WebUtil.isContainSpecialCharecter(data[i].getKey()) || !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("systemHealth.ui.ignoreWebUtilKey",true)) { 
                        	data[i].addGridTableModelRow(gridTableModel, gridTableRows, uiRequest);
                        }
                    }
                    
                    // The collected rows are loaded into the model first, and only then is the
                    // model rendered into the buffer.
                    SystemHealthViewHelper.initGridTableModelData(gridTableModel, gridTableRows);
                    SystemHealthViewHelper.updateGridTableModelHtmlDescriptionData(request.getBuffer(), uiRequest, gridTableModel, widgetTableData);
                    
                    buffer.append("</td>");
                buffer.append("</tr>");
            buffer.append("</table>");
        buffer.append("</div>");
    }
    
    /**
     * Filters the log map by the drill-down log set and by name, sorts it and renders the log
     * table. A null or empty map produces no output.
     */
    private void updateLogsHtmlDescriptionData(
            SystemHealthDataDescriptionRequest request,
            SystemHealthCollectionDataUIRequest uiRequest,
            HashMap<String, SystemHealthRepositoryCollectionLogData> group,
            SystemHealthRepositoryCollectionDataComparator comparator
            ){
        if((group == null) || (group.size() == 0)){
            return;
        }
        
        int selectedHierarchicType = 0;
        SystemHealthCollectionDataUIRequestFilter collectionDataFilter = getCollectionDataFilter(uiRequest);
        // The hierarchy type is read only when the filter's order by is set, mirroring
        // updateAllGroupsHtmlDescriptionData0.
        if(collectionDataFilter != null && collectionDataFilter.getOrderBy() != -1){
            selectedHierarchicType = collectionDataFilter.getHierarchyType();
        }
        Collection<SystemHealthRepositoryCollectionLogData> vals = group.values();
        
        // The drill-down log restriction applies only to hierarchy type 0. Other hierarchy types
        // show all logs, which still pass through the name filter below.
        if(selectedHierarchicType == 0){
            HashSet<String> includeLogs = null;
            
            if(uiRequest instanceof SystemHealthCollectionGroupChildrenDataUIRequest){
                includeLogs = ((SystemHealthCollectionGroupChildrenDataUIRequest)uiRequest).getIncludeLogs();                                    
            }
            if(includeLogs != null){
                 List<SystemHealthRepositoryCollectionLogData> list = new ArrayList<SystemHealthRepositoryCollectionLogData>();
                 Iterator<SystemHealthRepositoryCollectionLogData> it = vals.iterator();
                 SystemHealthRepositoryCollectionLogData logData = null;
                while(it.hasNext()){
                    logData = it.next();
                    String key = logData.getKey();
                    // Log keys are trimmed after their first '-' the same way as group keys before
                    // they are compared with log member ids.
                    int index = key.indexOf('-');
                    if(index > 0){
                        key = key.substring(index + 1);
                    }
                    if(includeLogs.contains(key)){
                        list.add(logData);
                    }
                }            
                // When no log is among the allowed ids, the log table is skipped entirely.
                if(list.size() == 0){
                    return;
                }
                
                vals = list;
            }
        }
            
            if(collectionDataFilter != null && collectionDataFilter.getName() != null && collectionDataFilter.getName().length() > 0){
                String selectedName = collectionDataFilter.getName();
                Pattern pattern = null;
                // A '*' in the entered name works as a wildcard through the filter's pattern, so
                // "app*err" matches any name containing "app" followed later by "err". Names
                // without '*' use a plain substring search instead.
                if(selectedName.indexOf("*") >= 0){
                    pattern = collectionDataFilter.getNamePattern();
                }
                List<SystemHealthRepositoryCollectionLogData> list = new ArrayList<SystemHealthRepositoryCollectionLogData>();
                Iterator<SystemHealthRepositoryCollectionLogData> it = vals.iterator();
                SystemHealthRepositoryCollectionLogData logData = null;
                String name = null;
                while(it.hasNext()){
                    logData = it.next();
                    name = logData.getName();
                    if(pattern != null){
                        if(pattern.matcher(name.toLowerCase()).find()){
                            list.add(logData);
                        }                        
                    }
                    else{
                        // Both sides are lower-cased, so the search ignores case. For example,
                        // "Err" matches "app-error.log". An empty match list still renders an
                        // empty table.
                        if(name.toLowerCase().indexOf(selectedName.toLowerCase()) >= 0){
                            list.add(logData);
                        }                        
                    }
                }        
                vals = list;
            }
    
            SystemHealthRepositoryCollectionLogData[] data = vals.toArray(new SystemHealthRepositoryCollectionLogData[vals.size()]);
            Arrays.sort(data, comparator);
            
            updateLogsHtmlDescriptionData(request, uiRequest, data);
    }
    
    /**
     * Writes the log table in a div with type number 6. Its layout and row limit follow
     * updateGroupHtmlDescriptionData.
     */
    private void updateLogsHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthCollectionDataUIRequest uiRequest, SystemHealthRepositoryCollectionLogData[] data){
        boolean isChildrenView = uiRequest.isChildrenView();
        String suffix = uiRequest.getSuffix();
        if(suffix == null){
            suffix = "";
        }
        
        StringBuilder buffer = request.getBuffer();
        
        
        String display = "none";
        int selectedType = 3;
        int selectedBusinessHoursType = 0;
        SystemHealthCollectionDataUIRequestFilter collectionDataFilter = getCollectionDataFilter(uiRequest);
        // As for groups, the type comes from the filter only when it is set. Otherwise it is 3,
        // which keeps the log div hidden outside the children view.
        if(collectionDataFilter != null && collectionDataFilter.getType() != -1){
            selectedType = collectionDataFilter.getType();
            selectedBusinessHoursType = collectionDataFilter.getBusinessHoursType();
        }
        
        // type 6 is the logs view
        if((selectedType == 6) || isChildrenView){
            display = "";
        }
        
        int maxNumberOfResults = uiRequest.getMaxNumberOfResults();
        // For example, an empty suffix gives the id "collectionDataDiv_6".
        buffer.append("<div id=\"").append(suffix).append("collectionDataDiv_").append(6).append("\" style=\"width:100%; display:").append(display).append(";\">");
            buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" cellpadding=\"0\">");
                buffer.append("<tr height=\"30px\">");
                    String title = "Logs Information";
                    if((maxNumberOfResults != -1) && (data.length > maxNumberOfResults)){
                        title += " (" +  maxNumberOfResults + " out of " + data.length + ")"; 
                    }
                    buffer.append("<td class=\"").append("SYSTEM_HEALTH_HEADER").append("\" style=\"padding-top:25px;\">").append(title).append("</td>");
                buffer.append("</tr>");
                buffer.append("<tr>");
                    buffer.append("<td>");
                    
                    // "_Logs_" takes the place of the type number, so this widget id differs from
                    // the group tables rendered in the same request.
                    String widgetTableIdSuffix = getTimestamp() + "_Logs_" + ZalmerioUtil.replaceAll(uiRequest.getMachineNameUid(), ".", "_");
                    uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);
                    
                    SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
                    widgetTableData.setWidgetTableId("widgetTable_" + uiRequest.getWidgetTableIdSuffix());
                    widgetTableData.setShowNumberOfResults(true);
                    widgetTableData.setResultsPluralText("Logs");
                    widgetTableData.setResultsSingularText("Log");
                    request.addWidgetTableData(widgetTableData);
                    
                    GridTableModel gridTableModel = new GridTableModel();
                    String[] columnNames = { 
                            "Name", 
                            "Total",
                            "Today",
                            "Last Hour",
                            "Avg Daily",
                            "Max Daily",
                            "Last Execution",
                            "Summary"
                    };
                    String[] columnWidths = {
                            "-1",
                            "50px",
                            "50px",
                            "70px",
                            "70px",
                            "70px",
                            "120px",
                            "150px"
                    };
                    
                    // The column types are not passed for the log table, so its columns are set up
                    // by the two-array overload.
                    SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel, columnNames, columnWidths);
                    
                    List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();
                    
                    for(int i = 0; i < data.length; i++){
                        // Here every entry up to the limit is added. There is no key check as in
                        // the group tables.
                        if((maxNumberOfResults != -1) && (i >= maxNumberOfResults)){
                            break;
                        }
                        data[i].addGridTableModelRow(gridTableModel, gridTableRows, uiRequest);
                    }
                    
                    SystemHealthViewHelper.initGridTableModelData(gridTableModel, gridTableRows);
                    SystemHealthViewHelper.updateGridTableModelHtmlDescriptionData(request.getBuffer(), uiRequest, gridTableModel, widgetTableData);
                    
                    buffer.append("</td>");
                buffer.append("</tr>");
            buffer.append("</table>");
        buffer.append("</div>");
    }

    /**
     * Renders a drill-down view: a breadcrumb of the path, the filter bar, and the tables of the
     * wrapper's collection data limited to members of one module. The filter bar is written before
     * the tables, so its defaults are filled in before the tables read them.
     */
    public void updateGroupChildrenHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthCollectionGroupChildrenDataUIRequest uiRequest){
        StringBuilder buffer = request.getBuffer();
        
        SystemHealthCollectionGroupDataWrapper collectionGroupDataWrapper = uiRequest.getCollectionGroupDataWrapper();
        String parentKey = collectionGroupDataWrapper.getParentKey();
        // The breadcrumb table is written only when the wrapper has a parent key.
        if(parentKey != null){
            buffer.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"30px\" cellpadding=\"0\">");
            buffer.append("<tr height=\"16px\">");
                buffer.append("<td class=\"").append("SYSTEM_HEALTH_TEXT").append("\">");
                List<String> pathKeys = collectionGroupDataWrapper.getPathKeys();
                if(pathKeys != null && pathKeys.size() > 0){
                    for(int i = 0; i < pathKeys.size(); i++){
                        if(i > 0){
                            // Separators go between path entries. For example, three keys render
                            // as "a > b > c".
                            buffer.append("<span style=\"vertical-align:middle;\">&nbsp;&gt;&nbsp;</span>");
                        }
                        String pathKey = pathKeys.get(i);
                        // A key without a display name is shown as the key itself.
                        String pathKeyName = collectionGroupDataWrapper.getPathKeyName(pathKey);
                        if(pathKeyName == null){
                            pathKeyName = pathKey;
                        }
                        // Every entry but the last becomes a link that reloads the children data
                        // with that key as the parent key. The last entry is plain text for the
                        // current level.
                        if(i < (pathKeys.size() - 1)){
                            // The path key sits inside a JavaScript literal inside an HTML
                            // attribute. It is therefore JavaScript-escaped first and then
                            // HTML-escaped, and the quotes around it are written as &quot;.
                            buffer.append("<a href=\"javascript:getCollectionGroupChildrenData({key: &quot;").append("monitor_collection").append("&quot;, groupKey: &quot;&quot;, parentKey: &quot;").append(escapeHtml(escapeJavaScript(pathKey))).append("&quot;})\" class=\"").append("SYSTEM_HEALTH_TABLE_CELL_LINK").append("\">");
                                buffer.append(escapeHtml(String.valueOf(pathKeyName)));
                            buffer.append("</a>");
                        }
                        else{
                            // String.valueOf keeps a null name from reaching escapeHtml, where it
                            // would throw.
                            buffer.append("<span style=\"vertical-align:middle;\">").append(escapeHtml(String.valueOf(pathKeyName))).append("</span>");
                        }
                    }
                }
                buffer.append("</td>");
            buffer.append("</tr>");
            buffer.append("</table>");
        }
        
        // The tables come from the wrapper's collection data, which can be a different object from
        // this one. Without it, no filter bar or tables are written.
        SystemHealthRepositoryCollectionData collectionData = collectionGroupDataWrapper.getCollectionData();
        if(collectionData != null){
            updateFiltersDescriptionData(request, uiRequest);
            
            // The module to list is the wrapper's parent id. Failing that, the text after
            // "Module-" in the group key is used, and otherwise "rootModule". For example, the
            // group key "Module-17" gives "17".
            String parentId = collectionGroupDataWrapper.getParentId();
            if(parentId == null || parentId.length() == 0){
                String groupKey = collectionGroupDataWrapper.getGroupKey();
                if(groupKey != null && groupKey.startsWith("Module-")){
                    parentId = groupKey.substring("Module-".length());
                }
                else{
                    parentId = "rootModule";
                }
            }
            try{
                // Only a Module has members. Any other member type leaves the request's include
                // sets as they were.
                ModuleMember moduleMember = SiteManagment.getInstance().getModuleMember(parentId);
                if(moduleMember instanceof zalmerio.eye.Module){
                    // The member list is fetched for the request's user context.
                    List moduleMembers = ((zalmerio.eye.Module)moduleMember).getModuleMembers(uiRequest.getUserContext());
                    if(moduleMembers != null){
                        HashSet<String> modules = new HashSet<String>();
                        HashSet<String> logs = new HashSet<String>();
                        String type = null;
                        String id = null;
                        ModuleMember member = null;
                        for(int i = 0; i < moduleMembers.size(); i++){
                            member = (ModuleMember)moduleMembers.get(i);
                            type = member.getType();
                            id = member.getId();
                            // Members of type "Module" restrict the group tables and members of
                            // type "Log" restrict the log table. Other member types are ignored.
                            if(type.equals("Module")){
                                modules.add(id);
                            }
                            else if(type.equals("Log")){
                                logs.add(id);
                            }
                                
                        }
                        
                        // Both sets are stored even when empty. An empty set then hides the
                        // matching tables, because nothing passes the include check.
                        uiRequest.setIncludeModules(modules);
                        uiRequest.setIncludeLogs(logs);
                    }
                }
            }
            catch(IOException e){
            }
            
            // Called on the wrapper's data object, so its own maps are rendered with this
            // request's filter and include sets.
            collectionData.updateAllGroupsHtmlDescriptionData0(request, uiRequest);
        }
    }
    
    
    
    public void setSummary(String summary){
        this.summary = summary;
    }
    
    public HashMap<String, SystemHealthRepositoryCollectionGroupData> getApplicationsCollections(){
        return applicationsCollections;
    }
    
    public void setApplicationsCollections(HashMap<String, SystemHealthRepositoryCollectionGroupData> applicationsCollections){
        this.applicationsCollections = applicationsCollections;
    }

    public HashMap<String, SystemHealthRepositoryCollectionGroupData> getHostsCollections(){
        return hostsCollections;
    }

    public void setHostsCollections(HashMap<String, SystemHealthRepositoryCollectionGroupData> hostsCollections){
        this.hostsCollections = hostsCollections;
    }

    public HashMap<String, SystemHealthRepositoryCollectionGroupData> getFoldersCollections(){
        return foldersCollections;
    }
    
    public void setFoldersCollections(HashMap<String, SystemHealthRepositoryCollectionGroupData> foldersCollections){
        this.foldersCollections = foldersCollections;
    }
    
    public HashMap<String, SystemHealthRepositoryCollectionGroupData> getPoliciesCollections(){
        return policiesCollections;
    }
    
    public void setPoliciesCollections(HashMap<String, SystemHealthRepositoryCollectionGroupData> policiesCollections){
        this.policiesCollections = policiesCollections;
    }
    
    /**
     * Looks an entry up by type name without removing it.
     */
    public SystemHealthRepositoryCollectionGroupData getCollectionGroupData(String type, String key){
        return getCollectionGroupData(type, key, false);
    }
    
    /**
     * Group types 2, 3, 4 and 5 select the applications, hosts, folders and policies maps. Any
     * other value, including zero or a negative one, returns null.
     */
    public SystemHealthRepositoryCollectionGroupData getCollectionGroupData(int groupType, String key){
        if(groupType > 0){
            switch(groupType){
                case 2:{
                    return applicationsCollections.get(key);
                }
                case 3:{
                    return hostsCollections.get(key);
                }
                case 4:{
                    return foldersCollections.get(key);
                }
                case 5:{
                    return policiesCollections.get(key);
                }
                
            }
        }
        
        return null;
    }
    
    /**
     * The type names "MetaData", "Host", "Module" and "LogCollectionPolicy" select the
     * applications, hosts, folders and policies maps. With remove true the entry is taken out of
     * its map and returned. An unknown or null type returns null and changes nothing.
     */
    public SystemHealthRepositoryCollectionGroupData getCollectionGroupData(String type, String key, boolean remove){
        SystemHealthRepositoryCollectionGroupData groupData = null;
        if(type != null){
            if(type.equals("MetaData")){
                groupData = remove ? applicationsCollections.remove(key) : applicationsCollections.get(key); 
            }
            else if(type.equals("Host")){
                groupData = remove ? hostsCollections.remove(key) : hostsCollections.get(key); 
            }
            else if(type.equals("Module")){
                groupData = remove ? foldersCollections.remove(key) : foldersCollections.get(key); 
            }
            else if(type.equals("LogCollectionPolicy")){
                groupData = remove ? policiesCollections.remove(key) : policiesCollections.get(key); 
            }
        }
        
        return groupData;
    }

    public SystemHealthRepositoryCollectionGroupData getAllData(){
        return allData;
    }

    public void setAllData(SystemHealthRepositoryCollectionGroupData allData){
        this.allData = allData;
    }

    public HashMap<String, SystemHealthRepositoryCollectionLogData> getLogsCollections(){
        return logsCollections;
    }

    public void setLogsCollections(HashMap<String, SystemHealthRepositoryCollectionLogData> logsCollections){
        this.logsCollections = logsCollections;
    }
    
    public int getLicenseSeverity(){
        return licenseSeverity;
    }
    
    public void setLicenseSeverity(int licenseSeverity){
        this.licenseSeverity = licenseSeverity;
    }
    
    public String getLicenseMessage(){
        return licenseMessage;
    }
    
    public void setLicenseMessage(String licenseMessage){
        this.licenseMessage = licenseMessage;
    }
    
    /**
     * Orders collection entries for the text report and every HTML table. The chosen field is
     * compared o2 against o1, so with direction 1 larger values come first. Ties on any field
     * except name fall back to ascending, case-insensitive name order.
     */
    public static class SystemHealthRepositoryCollectionDataComparator implements Comparator<SystemHealthRepositoryCollectionAbstractData>{
        /**
         * Defaults to 0, severity, when no setter is called.
         */
        private int orderBy; 
        /**
         * 1 keeps the larger-first sign. Any other value, including the default 0, reverses it.
         */
        private int orderByDirection;
        /**
         * Picks the all/business/non-business figure for today, hourly, average and max
         * comparisons. Default 0.
         */
        private int businessHoursType = 0;
        
        // order by: 0 = severity, 1 = name, 2 = size, 3 = today, 4 = hourly, 5 = avg, 6 = max, 7 = last execution
        @Override
        public int compare(SystemHealthRepositoryCollectionAbstractData o1, SystemHealthRepositoryCollectionAbstractData o2) {
            // The difference is held as a long and only its sign is used later, so large volumes
            // are compared without narrowing to int.
            long diff = 0;
            if(orderBy == 0){
                // Higher severity gives a positive difference when o2 outranks o1, so under
                // direction 1 the more severe entry sorts first.
                diff = o2.getSeverity() - o1.getSeverity();
            }
            else if(orderBy == 2){
                diff = o2.getSize() - o1.getSize();
            }
            else if(orderBy == SystemHealthCollectionDataUIRequestFilter.ORDER_BY_TODAY){
                diff = o2.getToday(businessHoursType) - o1.getToday(businessHoursType);
            }
            else if(orderBy == SystemHealthCollectionDataUIRequestFilter.ORDER_BY_HOURLY){
                diff = o2.getHourly(businessHoursType) - o1.getHourly(businessHoursType);
            }
            else if(orderBy == SystemHealthCollectionDataUIRequestFilter.ORDER_BY_AVERAGE_DAILY){
                // The averages are compared as fractions. For example, 10.6 sorts before 10.2, and
                // only equal averages tie and are then ordered by name.
                diff =  Double.compare(o2.getAvgLast7Days(businessHoursType), o1.getAvgLast7Days(businessHoursType));
            }
            else if(orderBy == SystemHealthCollectionDataUIRequestFilter.ORDER_BY_MAX_DAILY){
                diff = o2.getMaxLast7Days(businessHoursType) - o1.getMaxLast7Days(businessHoursType);
            }
            else if(orderBy == SystemHealthCollectionDataUIRequestFilter.ORDER_BY_LAST_EXECUTION){
                diff = o2.getMaxDate() - o1.getMaxDate();
            }
            else if(orderBy == 1){
                // Name order is also compared o2 against o1. Under direction 1, names therefore
                // run from Z to A, and under any other direction from A to Z.
                diff = o2.getName().toLowerCase().compareTo(o1.getName().toLowerCase());
            }
            
            // The difference is reduced to -1, 0 or 1. For example, sizes 500 (o1) and 300 (o2)
            // give 300 - 500 = -200 and so -1, which puts o1 first.
            int result = diff > 0 ? 1 : diff < 0 ? -1 : 0;
            result = orderByDirection == 1 ? result : result * -1;
            
            // The name tie-break is applied after the direction flip, so it stays ascending in
            // either direction. Ordering by name skips it, because those names already compared
            // equal.
            if(result == 0 && orderBy != 1){
                result = o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
            
            return result;
        }
        
        /**
         * The values and their meanings are listed at compare(). A value outside them leaves the
         * difference at 0, so entries are ordered by name alone.
         */
        public void setOrderBy(int orderBy){
            this.orderBy = orderBy;
        }
        
        public void setOrderByDirection(int orderByDirection){
            this.orderByDirection = orderByDirection;
        }
        
        public void setBusinessHoursType(int businessHoursType){
            this.businessHoursType = businessHoursType;
        }
    }
    
}
