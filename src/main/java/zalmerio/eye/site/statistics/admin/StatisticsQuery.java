/*
 * Mutable bean naming an object by id and type, plus a time frame given as a type and a key; it
 * only stores these four strings, with no validation or defaults, so each field stays null until
 * its setter is called.
 */
package zalmerio.eye.site.statistics.admin;

/*
 * Identifies the statistics of an object for a given time frame
 */

public class StatisticsQuery {
    
    protected String id;
    protected String type;
    protected String timeFrameType;
    protected String timeFrameKey;
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getTimeFrameKey() {
        return timeFrameKey;
    }
    public void setTimeFrameKey(String timeFrameKey) {
        this.timeFrameKey = timeFrameKey;
    }
    public String getTimeFrameType() {
        return timeFrameType;
    }
    public void setTimeFrameType(String timeFrameType) {
        this.timeFrameType = timeFrameType;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
}
