/*
 * A mutable record of statistics for one log, forwarder and template, built up through adders and
 * setters and serialised by Jackson. NON_NULL leaves out null strings and a null outputs list, but
 * the primitive counters and times are always written. Four derived getters turn the event-time
 * range into date strings and ages, and Jackson writes them as properties too, as it does any
 * public getter.
 */
package zalmerio.eye.data.dataflow.impl.context.logging;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalmerio.eye.util.DateUtil;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StatLoggingPojo {
    protected String logId;
    protected String logName;
    protected String logPath;
    
    protected String host = null;
    
    protected String dataForwarderId;
    protected String dataForwarderName;
    
    protected String templateId;
    protected String templateName;
    
    /**
     * Set once a packet was written, so a run that wrote nothing can be told apart.
     */
    protected boolean writePacket = false;
    
    /**
     * Running totals grown by addToCount and addToDataVolume; the setters overwrite them.
     */
    protected long totalCount = 0L;
    protected long totalDataVolume = 0L;

    /**
     * -1 marks an unset time. The derived getters treat any value of 0 or below as unset.
     */
    protected long minEventTime = -1L;
    protected long maxEventTime = -1L;
    
    protected String lastRef = null;
    
    /**
     * Fixed at construction, with no setter; getMinEventTimeDiff measures against it.
     */
    protected long timeCreated = System.currentTimeMillis();
    
    /**
     * Created on the first addOutputPojo call, so it stays null, and is left out of the JSON,
     * until an output is added. Each call appends its argument, whether null or already present.
     */
    protected List<OutputStatLoggingPojo> outputs;
    
    public void addOutputPojo(OutputStatLoggingPojo outputPojo) {
        if(outputs == null) {
            outputs = new ArrayList<>();
        }
        
        outputs.add(outputPojo);
    }
    
    /**
     * The int is widened to long before the add, so the total can pass the int range; a negative
     * argument lowers it.
     */
    public void addToCount(int addition) {
        totalCount = totalCount + addition;
    }
    
    public void addToDataVolume(int addition) {
        totalDataVolume = totalDataVolume + addition;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public String getDataForwarderId() {
        return dataForwarderId;
    }

    public void setDataForwarderId(String dataForwarderId) {
        this.dataForwarderId = dataForwarderId;
    }

    public String getDataForwarderName() {
        return dataForwarderName;
    }

    public void setDataForwarderName(String dataForwarderName) {
        this.dataForwarderName = dataForwarderName;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public boolean isWritePacket() {
        return writePacket;
    }

    public void setWritePacket(boolean writePacket) {
        this.writePacket = writePacket;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public long getTotalDataVolume() {
        return totalDataVolume;
    }

    public void setTotalDataVolume(long totalDataVolume) {
        this.totalDataVolume = totalDataVolume;
    }

    public List<OutputStatLoggingPojo> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<OutputStatLoggingPojo> outputs) {
        this.outputs = outputs;
    }

    public long getMinEventTime() {
        return minEventTime;
    }

    public void setMinEventTime(long minEventTime) {
        this.minEventTime = minEventTime;
    }

    public long getMaxEventTime() {
        return maxEventTime;
    }

    public void setMaxEventTime(long maxEventTime) {
        this.maxEventTime = maxEventTime;
    }

    public String getLastRef() {
        return lastRef;
    }

    public void setLastRef(String lastRef) {
        this.lastRef = lastRef;
    }
    
    /**
     * An unset time gives an empty string rather than null, so NON_NULL still writes the property.
     */
    public String getMinEventDate() {
        if(minEventTime > 0 ) {
            return DateUtil.transformDateToString(new Date(minEventTime));
        } else {
            return "";
        }
    }
    
    public String getMaxEventDate() {
        if(maxEventTime > 0 ) {
            return DateUtil.transformDateToString(new Date(maxEventTime));
        } else {
            return "";
        }
    }
    
    /**
     * Age of the oldest event at the moment this object was made: timeCreated 10000 with
     * minEventTime 4000 gives 6000. An unset time gives 0.
     */
    public long getMinEventTimeDiff() {
        if(minEventTime > 0 ) {
            return (timeCreated - minEventTime);
        }
        return 0;
    }
    
    /**
     * Unlike getMinEventTimeDiff, this measures against the current clock, so the value grows with
     * each read; for example, maxEventTime 4000 read at 9000 gives 5000.
     */
    public long getMaxEventTimeDiff() {
        if(maxEventTime > 0 ) {
            return (System.currentTimeMillis() - maxEventTime);
        }
        return 0;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
