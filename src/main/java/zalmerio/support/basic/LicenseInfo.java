/*
 * Holds license terms (licensee, components, version, permanent or expiring, limits on logs and
 * data sources, and optional data-volume terms) and renders them as XML attributes or as one text
 * line. The constructor sets everything except dataRetention, which only its setter fills. Output
 * marks the license as either permanent or expiring, never both. The data-volume block appears
 * only for a non-empty dataVolume. Inside that block getAsXml fetches the processing text live
 * from the SiteManagment singleton, while toHtml prints the stored dataProcessing field. toString
 * returns toHtml.
 */
package zalmerio.support.basic;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.support.SupportResultData;

public class LicenseInfo implements SupportResultData {

	private static final long serialVersionUID = -3900143709754699652L;

	public static final String LICENSE_INFORMATION_TAG = "LicenseInformation";

	public static final String LICENSEE_ATT = "licensee";
	public static final String COMPONENTS_ATT = "components";
	public static final String VERSION_ATT = "version";
	public static final String PERMANENT_ATT = "permanent";
	public static final String EXPIRES_ATT = "expires";
	public static final String MAX_LOGS_ATT = "maxLogs";
	public static final String MAX_DATA_SOURCES_ATT = "maxDataSources";
	public static final String DATA_VOLUME_ATT = "dataVolume";
	public static final String DATA_TIME_FRAME_ATT = "dataTimeFrame";
	public static final String DATA_IGNORE_TIMES_ATT = "dataIgnoreTimes";
	public static final String DATA_PROCESSING_ATT = "dataProcessing";
	public static final String DATA_RETENTION_ATT = "dataRetention";

	protected String licensee;
	protected String components;
	protected String version;
	protected boolean permanent;
	protected String expires;
	protected int maxLogs;
	protected int maxDataSources;
	protected String dataVolume;
	protected String dataTimeFrame;
	protected int dataIgnoreTimes;
	protected String dataProcessing;
	/**
	 * Stays null unless setDataRetention is called, because the constructor does not take it.
	 */
	protected String dataRetention;

	public LicenseInfo(String licensee,
			String components, 
			String version, 
			boolean permanent,
			String expires, 
			int maxLogs, 
			int maxDataSources, 
			String dataVolume,
			String dataTimeFrame,
			int dataIgnoreTimes,
			String dataProcessing) {

		this.licensee = licensee;
		this.components = components;
		this.version = version;
		this.permanent = permanent;
		this.expires = expires;
		this.maxLogs = maxLogs;
		this.maxDataSources = maxDataSources;
		this.dataVolume = dataVolume;
		this.dataTimeFrame = dataTimeFrame;
		this.dataIgnoreTimes = dataIgnoreTimes;
		// dataRetention is not assigned here.
		this.dataProcessing = dataProcessing;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see zalmerio.support.SupportResultData#getAsXml(org.w3c.dom.Document)
	 */
	@Override
	public Element getAsXml(Document doc) {
		Element elem = doc.createElement(LICENSE_INFORMATION_TAG);
		// The licensee, components and version are set without null checks.
		elem.setAttribute(LICENSEE_ATT, licensee);
		elem.setAttribute(COMPONENTS_ATT, components);
		elem.setAttribute(VERSION_ATT, version);
		// A permanent license gets permanent="Yes" and no expires attribute. An expiring one gets
		// only expires.
		if (permanent)
			elem.setAttribute(PERMANENT_ATT, "Yes");
		else
			elem.setAttribute(EXPIRES_ATT, expires);

		elem.setAttribute(MAX_LOGS_ATT,
				String.valueOf(maxLogs));
		elem.setAttribute(MAX_DATA_SOURCES_ATT,
				String.valueOf(maxDataSources));

		// A null or empty dataVolume leaves out volume, time frame, ignore count and processing
		// together.
		if (dataVolume != null && dataVolume.length() > 0) {
			elem.setAttribute(DATA_VOLUME_ATT, dataVolume);
			elem.setAttribute(DATA_TIME_FRAME_ATT, dataTimeFrame);
			elem.setAttribute(DATA_IGNORE_TIMES_ATT,
					String.valueOf(dataIgnoreTimes));
			
			// The value comes from the running management object at render time, not from the
			// dataProcessing field. A null result leaves the attribute out.
			String dataProcessingString = SiteManagment.getInstance().getZalmerioManagment().getDataSlotInfoAsString();
			if (dataProcessingString != null)
				elem.setAttribute(DATA_PROCESSING_ATT, dataProcessingString);
		}

		// Present only after setDataRetention was given a non-null value. toHtml never shows it.
		if (dataRetention != null)
			elem.setAttribute(DATA_RETENTION_ATT, dataRetention);

		return elem;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see zalmerio.support.SupportResultData#toHtml()
	 */
	@Override
	public String toHtml() {
		StringBuffer sb = new StringBuffer();
		sb.append("License Information:");
		// Items after the heading are joined by ", ", but the heading itself has no separator:
		// "License Information:LICENSEE: ..., COMPONENTS: ...".
		sb.append("LICENSEE: ");
		sb.append(licensee);
		sb.append(", COMPONENTS: ");
		sb.append(components);
		sb.append(", VERSION: ");
		sb.append(version);
		// Mirrors the XML choice, so only one of PERMANENT or EXPIRES appears.
		if (permanent) {
			sb.append(", PERMANENT: ");
			sb.append("Yes");
		} else {
			sb.append(", EXPIRES: ");
			sb.append(expires);
		}
		sb.append(", MAX_LOGS: ");
		sb.append(String.valueOf(maxLogs));
		sb.append(", MAX_DATA_SOURCES: ");
		sb.append(String.valueOf(maxDataSources));

		if (dataVolume != null && dataVolume.length() > 0) {
			sb.append(", DATA_VOLUME: ");
			sb.append(dataVolume);
			sb.append(", DATA_TIME_FRAME: ");
			sb.append(dataTimeFrame);
			sb.append(", DATA_IGNORE_TIMES: ");
			sb.append(String.valueOf(dataIgnoreTimes));
			
			// Uses the stored field, which getAsXml does not, and skips it when null.
			if (dataProcessing != null) {
				sb.append(", DATA_PROCESSING: ");
				sb.append(dataProcessing);
			}
		}

		return sb.toString();
	}

	@Override
	public String toString() {
		// The text form is shared with toHtml.
		return toHtml();
	}

	/**
	 * @return the components
	 */
	public String getComponents() {
		return components;
	}

	/**
	 * @param components
	 *            the components to set
	 */
	public void setComponents(String components) {
		this.components = components;
	}

	/**
	 * @return the dataProcessing
	 */
	public String getDataProcessing() {
		return dataProcessing;
	}

	/**
	 * @param dataProcessing
	 *            the dataProcessing to set
	 */
	public void setDataProcessing(String dataProcessing) {
		this.dataProcessing = dataProcessing;
	}

	/**
	 * @return the dataRetention
	 */
	public String getDataRetention() {
		return dataRetention;
	}

	/**
	 * @param dataRetention
	 *            the dataRetention to set
	 */
	public void setDataRetention(String dataRetention) {
		this.dataRetention = dataRetention;
	}

	/**
	 * @return the dataTimeFrame
	 */
	public String getDataTimeFrame() {
		return dataTimeFrame;
	}

	/**
	 * @param dataTimeFrame
	 *            the dataTimeFrame to set
	 */
	public void setDataTimeFrame(String dataTimeFrame) {
		this.dataTimeFrame = dataTimeFrame;
	}

	/**
	 * @return the dataVolume
	 */
	public String getDataVolume() {
		return dataVolume;
	}

	/**
	 * @param dataVolume the dataVolume to set
	 */
	public void setDataVolume(String dataVolume) {
		this.dataVolume = dataVolume;
	}

	/**
	 * @return the expires
	 */
	public String getExpires() {
		return expires;
	}

	/**
	 * @param expires the expires to set
	 */
	public void setExpires(String expires) {
		this.expires = expires;
	}

	/**
	 * @return the licensee
	 */
	public String getLicensee() {
		return licensee;
	}

	/**
	 * @param licensee the licensee to set
	 */
	public void setLicensee(String licensee) {
		this.licensee = licensee;
	}

	/**
	 * @return the maxDataSources
	 */
	public int getMaxDataSources() {
		return maxDataSources;
	}

	/**
	 * @param maxDataSources the maxDataSources to set
	 */
	public void setMaxDataSources(int maxDataSources) {
		this.maxDataSources = maxDataSources;
	}

	/**
	 * @return the maxLogs
	 */
	public int getMaxLogs() {
		return maxLogs;
	}

	/**
	 * @param maxLogs the maxLogs to set
	 */
	public void setMaxLogs(int maxLogs) {
		this.maxLogs = maxLogs;
	}

	/**
	 * @return the permanent
	 */
	public boolean isPermanent() {
		return permanent;
	}

	/**
	 * @param permanent the permanent to set
	 */
	public void setPermanent(boolean permanent) {
		this.permanent = permanent;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

}
