package zalmerio.eye.data.dataflow.impl.context.logging;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Forwarding statistics of one output (data forwarder) of a log: what was sent to it, its state
 * and its share of the log's totals. Null fields are left out of the JSON output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OutputStatLoggingPojo {
    protected String id;
    protected String name;
    protected String protocol;
    protected String state;

    protected long count = 0L;
    protected long dataVolume = 0L;

    protected double countPercent = 0d;
    protected double dataVolumePercent = 0d;

    /**
     * The int addition is widened into the long count.
     */
    public void addToCount(int addition) {
        count = count + addition;
    }

    public void addToDataVolume(int addition) {
        dataVolume = dataVolume + addition;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getDataVolume() {
        return dataVolume;
    }

    public void setDataVolume(long dataVolume) {
        this.dataVolume = dataVolume;
    }

    public double getCountPercent() {
        return countPercent;
    }

    public void setCountPercent(double countPercent) {
        this.countPercent = countPercent;
    }

    public double getDataVolumePercent() {
        return dataVolumePercent;
    }

    public void setDataVolumePercent(double dataVolumePercent) {
        this.dataVolumePercent = dataVolumePercent;
    }
}
