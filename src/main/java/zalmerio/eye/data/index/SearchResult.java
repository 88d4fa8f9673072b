/*
 * Holds one search hit: a source name, host, score and indexing timestamp, plus a source date and
 * host id kept only in memory. Instances order themselves by indexing timestamp through compareTo.
 * toXml and fromXml map the source name, host name, score and timestamp onto attributes of a
 * single SearchResult element, so the source date and host id are lost in an XML round trip. clone
 * gives a shallow field copy.
 */
package zalmerio.eye.data.index;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class SearchResult implements Comparable, Serializable, Cloneable {

	private static final long serialVersionUID = -7956440946400742490L;

	public static final String SEARCH_RESULT_TAG = "SearchResult";
	public static final String SOURCE_NAME_ATT = "sourceNmae";
	public static final String HOSTNAME_ATT = "hostname";
	public static final String HITS_ATT = "hits";
	public static final String INDEX_TIMESTAMP_ATT = "indexTimestamp";

	protected float hit;
	protected String sourceName;
	protected long indexingDate;
	protected long sourceDate;
	protected String hostName = "";
	protected String hostId;
	protected static final Logger log = Logger.getLogger(SearchResult.class);

	public SearchResult() {
	}

	public SearchResult(String sourceName) {
		this.sourceName = sourceName;
	}

	public int compareTo(Object o) {
		SearchResult search2 = (SearchResult) o;
		// Only the sign of the difference is returned: indexing dates 100 and 250 give -150, so
		// -1; equal dates give 0 even when the source names differ.
		long result = this.indexingDate - search2.indexingDate;
		return result > 0 ? 1 : (result < 0 ? -1 : 0);
	}

	/**
	 * Attributes are written only when set: a null name is skipped, a negative score is skipped
	 * and a timestamp of 0 or less is skipped, which fromXml then reads back as its default.
	 */
	public Element toXml(Document doc) {
		Element e = doc.createElement(SEARCH_RESULT_TAG);
		if (sourceName != null) {
			e.setAttribute(SOURCE_NAME_ATT, sourceName);
		}
		if (hostName != null) {
			e.setAttribute(HOSTNAME_ATT, hostName);
		}
		if (hit >= 0) {
			e.setAttribute(HITS_ATT, String.valueOf(hit));
		}
		if (indexingDate > 0) {
			e.setAttribute(INDEX_TIMESTAMP_ATT, String.valueOf(indexingDate));
		}
		return e;
	}

	/**
	 * Each attribute missing from the element falls back to a default: a null source name, an
	 * empty host name, a score of 0.0 and a timestamp of 0; the source date and host id are left
	 * unchanged.
	 */
	public void fromXml(Element e) {
		this.sourceName = XMLUtil.getAttribute(e, SOURCE_NAME_ATT, null);
		this.hostName = XMLUtil.getAttribute(e, HOSTNAME_ATT, "");
		this.hit = XMLUtil.getAttribute(e, HITS_ATT, 0.0f);
		this.indexingDate = XMLUtil.getAttribute(e, INDEX_TIMESTAMP_ATT, 0L);
	}

	public Object clone() {
		SearchResult result = null;
		try {
			result = (SearchResult) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone search result", e);
		}
		return result;
	}

	/**
	 * @return the hit
	 */
	public float getHit() {
		return hit;
	}

	/**
	 * @param hit
	 *            the hit to set
	 */
	public void setHit(float hit) {
		this.hit = hit;
	}

	/**
	 * @return the sourceName
	 */
	public String getSourceName() {
		return sourceName;
	}

	/**
	 * @param sourceName
	 *            the sourceName to set
	 */
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	/**
	 * @return the indexingDate
	 */
	public long getIndexingDate() {
		return indexingDate;
	}

	/**
	 * @param indexingDate
	 *            the indexingDate to set
	 */
	public void setIndexingDate(long indexingDate) {
		this.indexingDate = indexingDate;
	}

	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * @param hostName
	 *            the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * @return the sourceDate
	 */
	public long getSourceDate() {
		return sourceDate;
	}

	/**
	 * @param sourceDate
	 *            the sourceDate to set
	 */
	public void setSourceDate(long sourceDate) {
		this.sourceDate = sourceDate;
	}

	/**
	 * @return the hostId
	 */
	public String getHostId() {
		return hostId;
	}

	/**
	 * @param hostId the hostId to set
	 */
	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

}
