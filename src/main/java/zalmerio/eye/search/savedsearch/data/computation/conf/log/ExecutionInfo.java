package zalmerio.eye.search.savedsearch.data.computation.conf.log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Per-module execution settings of a saved-search module conf. The "type" property selects the
 * subclass when a module conf is parsed; unknown types stay this base class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", visible = true, defaultImpl = ExecutionInfo.class)
@JsonSubTypes(value = {
		@JsonSubTypes.Type(name = AggregationExecutionInfo.TYPE, value = AggregationExecutionInfo.class),
		@JsonSubTypes.Type(name = ResultExecutionInfo.TYPE, value = ResultExecutionInfo.class),
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecutionInfo {
    protected String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
