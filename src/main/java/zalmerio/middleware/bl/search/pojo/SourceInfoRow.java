package zalmerio.middleware.bl.search.pojo;

/**
 * A row of the sources info table of the search: the source id and the name shown, how many
 * events it had and their percentage of all events, and whether it is selected.
 */
public class SourceInfoRow {

    private String id;
    private String displayName;
    private long numOfEvents;
    private double percent;
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getNumOfEvents() {
        return numOfEvents;
    }

    public void setNumOfEvents(long numOfEvents) {
        this.numOfEvents = numOfEvents;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
