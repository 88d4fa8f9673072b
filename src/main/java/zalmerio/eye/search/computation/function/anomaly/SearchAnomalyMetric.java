package zalmerio.eye.search.computation.function.anomaly;

import java.io.Serializable;

/**
 * One collected anomaly metric: the event time, the measured values, optional meta column values
 * and whether it comes from new data. Converted to the plugin metric when sent to an anomaly
 * plugin.
 */
public class SearchAnomalyMetric implements Serializable {

	private static final long serialVersionUID = 5237734619027781466L;

	protected long time;
	protected Object[] values;
	protected Object[] metaValues;
	protected boolean newMetrics = true;

	public SearchAnomalyMetric(long time, Object[] values) {
		this.time = time;
		this.values = values;
	}

	public long getTime() {
		return time;
	}

	public Object[] getValues() {
		return values;
	}

	public Object[] getMetaValues() {
		return metaValues;
	}

	public void setMetaValues(Object[] metaValues) {
		this.metaValues = metaValues;
	}

	public boolean isNewMetrics() {
		return newMetrics;
	}

	public void setNewMetrics(boolean newMetrics) {
		this.newMetrics = newMetrics;
	}
}
