package zalmerio.flux.telemetry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Telemetry settings of one sync task: the context attributes (such as "data-sync.id" and
 * "task.id") attached to every metric the task reports.
 */
public class MetricsInfo implements Serializable {

    private static final long serialVersionUID = 4419022630155276521L;

    protected Map<String, String> contextAttributes = new HashMap<String, String>();

    public MetricsInfo() {
    }

    public Map<String, String> getContextAttributes() {
        return contextAttributes;
    }

    /**
     * Keeps its own copy of the attributes; null clears them.
     */
    public void setContextAttributes(Map<String, String> contextAttributes) {
        this.contextAttributes = contextAttributes == null ? new HashMap<String, String>() : new HashMap<String, String>(contextAttributes);
    }

    @Override
    public String toString() {
        return "MetricsInfo" + contextAttributes;
    }
}
