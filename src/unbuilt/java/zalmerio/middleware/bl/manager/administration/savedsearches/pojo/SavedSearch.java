/*
 * Models a saved search for the administration view: its term, time range and label, severity and
 * visibility, plus a date filter kept out of JSON. Visibility is stored as null for everyone and
 * shown through a display lookup.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.PlainModel;

public class SavedSearch extends PlainModel{
    private static final long serialVersionUID = -232772170994167911L;
    // this is the "search term"...
	private String searchTerm;
   
    private String timeRange;
    private String timeRangeLabel;
    
    
    private String severity;
    private String visibility;
    @JsonIgnore
    private DateFilter dateFilter;
    public SavedSearch() {}
    
    public SavedSearch(String searchTerm, String timeRange) {
        this.searchTerm = searchTerm;
        this.timeRange = timeRange;
    }
    
    public String getSearchTerm() {
        return searchTerm;
    }
    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }
    public String getTimeRange() {
        return timeRange;
    }
    public void setTimeRange(String timeRange) {
        this.timeRange = timeRange;
    }

    public String getTimeRangeLabel() {
        return timeRangeLabel;
    }

    public void setTimeRangeLabel(String timeRangeLabel) {
        this.timeRangeLabel = timeRangeLabel;
    }
    
    /**
     * Fixed type tag, the same for every instance.
     */
    public String getType() {
        return "SavedSearch";
    }
    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    /**
     * Returns the stored value unchanged, which is null for a search visible to everyone; it is
     * excluded from JSON, so only the display form below is sent.
     */
    @JsonIgnore
    public String getFullVisibility() {
        return visibility;
    }
    /**
     * Serialized as the display form; an empty lookup result falls back to "Everyone".
     */
    public String getVisibility() {
        String res = zalmerio.eye.search.SavedSearch.getVisibilityDisplay(visibility);
        if (StringUtil.isEmpty(res)) {
            return "Everyone";
        }
        return res;
    }
    public void setVisibility(String visibility) {
      // Any letter case of "everyone" is stored as null, so "Everyone" and "EVERYONE" end up the
      // same as passing null.
      if(visibility!=null && visibility.equalsIgnoreCase("everyone")) {
          visibility = null;
        }
        this.visibility = visibility;
    }

    public DateFilter getDateFilter() {
        return dateFilter;
    }

    public void setDateFilter(DateFilter dateFilter) {
        this.dateFilter = dateFilter;
    }
    
}
