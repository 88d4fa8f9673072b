/*
 * Describes one patch by version, build, description and a date held as epoch milliseconds,
 * together with the inherited exists flag, and renders it as a "Patch" element or a text line.
 * Like AccountInfo, both outputs show full detail only when exists is true and otherwise add a
 * "does not exist" marker. Dates are formatted through the inherited dateFormat. getTagName
 * returns the same tag used by getAsXml.
 */
package zalmerio.support.basic;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportInfo;

public class PatchInfo extends SupportInfo {

	public static final String PATCH_TAG = "Patch";
	public static final String VERSION_ATT = "version";
	public static final String BUILD_ATT = "build";
		
	private static final long serialVersionUID = 6843834467343382528L;

	//version No.
	protected String version;
	
	//build No.
	protected String build;
	
	//Date as Long
	protected long date;

	public PatchInfo() {
		super();
	}

	/**
	 * Sets the inherited description and exists fields. The inherited id, name and type are not
	 * set here.
	 */
	public PatchInfo(String version, String build, String description, long date, boolean exists) {
		super();
		this.version = version;
		this.build = build;
		this.description = description;
		this.date = date;

		this.exists = exists;
	}
	/**
	 * @return the build
	 */
	public String getBuild() {
		return build;
	}

	/**
	 * @param build the build to set
	 */
	public void setBuild(String build) {
		this.build = build;
	}

	/**
	 * @return the date
	 */
	public long getDate() {
		return date;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(long date) {
		this.date = date;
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

	/* (non-Javadoc)
	 * @see zalmerio.support.SupportResultData#getAsXml(org.w3c.dom.Document)
	 */
	@Override
	public Element getAsXml(Document doc) {
		Element elem = doc.createElement(PATCH_TAG);
		// The version and build are written whenever non-null, even for a patch that does not
		// exist.
		if (version != null)
			elem.setAttribute(VERSION_ATT, version);
		if (build != null)
			elem.setAttribute(BUILD_ATT, build);
		if (exists) {
			if (description != null)
				elem.setAttribute("description", description);
			// The date is written twice, as raw milliseconds and as text formatted by the
			// inherited dateFormat. A date of 0 gives "0" and the formatted epoch.
			elem.setAttribute("date", String.valueOf(date));
			elem.setAttribute("formatedDate", dateFormat.format(new Date(date)));
			
		}
		else {
			elem.setAttribute("exists", "false");
		}
		return elem;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("version: " + this.version + ", build: " + this.build);
		if (exists) {
			// This if covers only the description append. The date line runs for every existing
			// patch.
			if (this.description != null)
			sb.append(", description: " + this.description);
			sb.append(", date: " + dateFormat.format(new Date(date)));
		}
		else {
			// Unlike AccountInfo, a comma precedes the marker: "version: 1.2, build: 7, DOES NOT
			// EXIST".
			sb.append(", DOES NOT EXIST");
		}
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see zalmerio.support.SupportInfo#getTagName()
	 */
	@Override
	public String getTagName() {
		return PATCH_TAG;
	}
}
