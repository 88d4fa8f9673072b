/*
 * Describes one data session: how many hours to keep it, a count of runtimes, the latest runtime
 * and a set of transaction ids. getAsXml and toString both branch on the inherited exists flag. An
 * existing session gets full detail, and a missing one gets only a does-not-exist marker.
 */
package zalmerio.support.logic;

import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataSessionInfo extends LogicInfo {
	private static final long serialVersionUID = -7636414922674853194L;
	
	public static final String DATA_SESSION_INFO_TAG = "DataSessionInfo";
	public static final String HOURS_TO_KEEP_ATT = "hoursToKeep";
	public static final String TOTAL_SESSION_RUNTIMES_ATT = "totalSessionRuntimes"; 
		
	/**
	 * The no-arg constructor creates this set empty; neither getAsXml nor toString reads it, so
	 * ids stored here never reach the XML or text output.
	 */
	protected HashSet transInfoIds;
	protected long hoursToKeep;
	protected int numSessionRuntimes;	
	/**
	 * Only the most recent runtime is kept and serialized; numSessionRuntimes is set on its own
	 * and is not derived from this field.
	 */
	protected DataSessionRuntimeInfo lastSessionRuntime;
	
	public DataSessionInfo() {
		transInfoIds = new HashSet();
		type = LogicInfo.DATA_SESSION_TYPE;
	}
	
	public DataSessionInfo(String id, String name, String description, long hoursToKeep, boolean exists) {
		this();
		this.id = id;
		this.name = name;
		this.description = description; 
		this.hoursToKeep = hoursToKeep;
		this.exists = exists;
	}
	
	public long getHoursToKeep() {
		return hoursToKeep;
	}

	public void setHoursToKeep(long hoursToKeep) {
		this.hoursToKeep = hoursToKeep;
	}

	/**
	 * Returns the field itself, so callers can add ids to the set in place.
	 */
	public HashSet getTransInfoIds() {
		return transInfoIds;
	}

	public void setTransInfoIds(HashSet transInfoIds) {
		this.transInfoIds = transInfoIds;
	}

	public DataSessionRuntimeInfo getLastSessionRuntime() {
		return lastSessionRuntime;
	}

	public void setLastSessionRuntime(DataSessionRuntimeInfo lastSessionRuntime) {
		this.lastSessionRuntime = lastSessionRuntime;
	}

	public int getNumSessionRuntimes() {
		return numSessionRuntimes;
	}

	public void setNumSessionRuntimes(int numSessionRuntimes) {
		this.numSessionRuntimes = numSessionRuntimes;
	}

	/**
	 * For an existing session this adds the two numeric attributes and nests the last runtime's
	 * element when one is set, e.g. hoursToKeep 48 and 3 runtimes give hoursToKeep="48"
	 * totalSessionRuntimes="3"; a missing session gets only exists="false".
	 */
	public Element getAsXml(Document doc) {
		Element elem = super.getAsXml(doc);
		if (exists) {
			elem.setAttribute(HOURS_TO_KEEP_ATT, String.valueOf(hoursToKeep));
			elem.setAttribute(TOTAL_SESSION_RUNTIMES_ATT, String.valueOf(numSessionRuntimes));
			if (lastSessionRuntime != null) {
				Element e = lastSessionRuntime.getAsXml(doc);
				if (e != null)
					elem.appendChild(e);
			}
		} else {
			elem.setAttribute("exists", "false");
		}
		return elem;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id: " + id + ", name: " + name + ", type: " + type);
		if (exists) {
			sb.append(", desc: " + (description != null ? description : "NA"));
			sb.append(", hours to keep: " + hoursToKeep);
			sb.append(", total session runtimes: " + numSessionRuntimes);
			if (lastSessionRuntime != null) {
				sb.append(", last session runtime: " + lastSessionRuntime.toString());
			}
		} else {
			sb.append(" DOES NOT EXIST");
		}
		return sb.toString();
	}
	
	public String getTagName() {
		return DATA_SESSION_INFO_TAG;
	}

}
