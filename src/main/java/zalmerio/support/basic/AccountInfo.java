/*
 * Holds one account's id, name, description, type and two verification flags, and turns them into
 * either a DOM element or a one-line text summary. getAsXml and toString both branch on the
 * inherited exists flag: an existing account shows full detail, while a missing one shows only its
 * id and name plus a marker that it does not exist. getTagName returns the same tag that getAsXml
 * uses for the element. AccountsInfoResultData collects instances of this class keyed by their id.
 */
package zalmerio.support.basic;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportInfo;

public class AccountInfo extends SupportInfo {

	public static final String ACCOUNT_INFO_TAG = "AccountInfo";
	public static final String DO_VERIFY_ATT = "doVerify";
	public static final String VERIFICATION_OK_ATT = "verificationOk";
	
	private static final long serialVersionUID = -2493029181766786227L;

	protected boolean doVerify;
	protected boolean verificationOk;
	
	public AccountInfo() {
		super();
	}
	
	/**
	 * Fills the inherited id, name, description, type and exists fields as well as this class's
	 * two flags, after the no-argument superclass constructor has run.
	 */
	public AccountInfo(String id, String name, String desc, String type, boolean doVerify, boolean verificationOk, boolean exists) {
		super();
		this.id = id;
		this.name = name;
		this.description = desc;
		this.type = type;
		this.doVerify = doVerify;
		this.verificationOk = verificationOk;
		this.exists = exists;
	}
	
	/**
	 * @return the doVerify
	 */
	public boolean isDoVerify() {
		return doVerify;
	}

	/**
	 * @param doVerify the doVerify to set
	 */
	public void setDoVerify(boolean doVerify) {
		this.doVerify = doVerify;
	}

	/**
	 * @return the verificationOk
	 */
	public boolean isVerificationOk() {
		return verificationOk;
	}

	/**
	 * @param verificationOk the verificationOk to set
	 */
	public void setVerificationOk(boolean verificationOk) {
		this.verificationOk = verificationOk;
	}

	/* (non-Javadoc)
	 * @see zalmerio.support.SupportResultData#getAsXml(org.w3c.dom.Document)
	 */
	@Override
	public Element getAsXml(Document doc) {
		// The id and name are written for every account, existing or not, but each only when
		// non-null, so a null value leaves the attribute out.
		Element elem = doc.createElement(ACCOUNT_INFO_TAG);
		if (id != null)
			elem.setAttribute("id", id);
		if (name != null)
			elem.setAttribute("name", name);
		// An existing account has no exists attribute at all, and its two flags are written as
		// "true"/"false" through String.valueOf. A missing account gets exists="false" and nothing
		// beyond id and name.
		if (exists) {
			if (description != null)
				elem.setAttribute("description", description);
			if (type != null)
				elem.setAttribute("type", type);
			elem.setAttribute(DO_VERIFY_ATT, String.valueOf(doVerify));
			elem.setAttribute(VERIFICATION_OK_ATT, String.valueOf(verificationOk));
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
		sb.append("id: " + this.id + ", name: " + this.name);
		if (exists) {
			// A null description prints as "NA", but a null type prints as "null" through string
			// concatenation, e.g. "id: a1, name: main, desc: NA, type: null, verify: false".
			sb.append(", desc: " + (this.description != null ? this.description : "NA" ));
			sb.append(", type: " + this.type);
			sb.append(", verify: " + this.doVerify);
			// The verification result appears only when verification is enabled, so doVerify=false
			// hides verificationOk even if it is true.
			if (this.doVerify) {
				sb.append(", verification ok: " + this.verificationOk);
			}
		}
		else {
			// There is no comma before the marker, giving e.g. "id: a1, name: main DOES NOT
			// EXIST".
			sb.append(" DOES NOT EXIST");
		}
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see zalmerio.support.SupportInfo#getTagName()
	 */
	@Override
	public String getTagName() {
		// This matches the element name that getAsXml creates.
		return ACCOUNT_INFO_TAG;
	}
}
