package zalmerio.eye.data.common.prepared.types;

import java.io.Serializable;

/**
 * The shared description of one analytics issue (id, name, type, risk, confidence and the
 * query that finds its events); counted results point at one cached instance of it.
 * Ordered by risk, then confidence, highest first, then by name and id.
 */
public class AnalyticsIssueInfoDataResult implements Serializable, Comparable<AnalyticsIssueInfoDataResult> {

	private static final long serialVersionUID = 2735162048719361240L;

	protected String id = null;
	protected String name = null;
	protected String type = null;
	protected int risk = 0;
	protected int confidence = 0;
	protected String queryFilter = null;

	public AnalyticsIssueInfoDataResult() {
	}

	public AnalyticsIssueInfoDataResult(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	/**
	 * Key of the issue by type and id.
	 */
	public String getCacheKey() {
		return type + "_" + id;
	}

	/**
	 * Key of the issue by type, id and name, so issues sharing an id but not a name stay apart.
	 */
	public String getCacheKeyWithName() {
		return type + "_" + id + "_" + name;
	}

	/**
	 * 4 bytes for each reference and int, plus 2 bytes per character of the strings.
	 */
	public long getMemorySize() {
		return 4 * 6 + 2L * (length(id) + length(name) + length(type) + length(queryFilter));
	}

	private static int length(String s) {
		return s == null ? 0 : s.length();
	}

	@Override
	public int compareTo(AnalyticsIssueInfoDataResult o) {
		if (o == null) {
			return -1;
		}
		if (risk != o.risk) {
			return risk > o.risk ? -1 : 1;
		}
		if (confidence != o.confidence) {
			return confidence > o.confidence ? -1 : 1;
		}
		int result = compare(name, o.name);
		if (result == 0) {
			result = compare(id, o.id);
		}
		return result;
	}

	private static int compare(String s1, String s2) {
		if (s1 == null) {
			return s2 == null ? 0 : 1;
		}
		return s2 == null ? -1 : s1.compareTo(s2);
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getRisk() {
		return risk;
	}

	public void setRisk(int risk) {
		this.risk = risk;
	}

	public int getConfidence() {
		return confidence;
	}

	public void setConfidence(int confidence) {
		this.confidence = confidence;
	}

	public String getQueryFilter() {
		return queryFilter;
	}

	public void setQueryFilter(String queryFilter) {
		this.queryFilter = queryFilter;
	}

	@Override
	public String toString() {
		return "{\"id\":\"" + id + "\", \"name\":\"" + name + "\", \"type\":\"" + type + "\", \"risk\":" + risk
				+ ", \"confidence\":" + confidence + "}";
	}
}
