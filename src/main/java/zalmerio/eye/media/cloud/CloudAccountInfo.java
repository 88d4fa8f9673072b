/*
 * Links a cloud account in the AddressBook, by its id, to a log collection policy, a default
 * region and an optional schedule, and stores them in a CloudAccountInfo XML element.
 * setConfiguration and getConfiguration round-trip the attributes plus a nested ScheduleOp
 * element. getName and getCloudAccount look up the referenced account on each call, so they
 * reflect the AddressBook at call time.
 */
package zalmerio.eye.media.cloud;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.XMLUtil;

public class CloudAccountInfo {
	public static final String CLOUD_ACCOUNT_INFO_TAG = "CloudAccountInfo";
	public static final String ID_ATT = "id";
	public static final String TYPE_ATT = ("type");
	public static final String CLOUD_ACCOUNT_ID_ATT = "cloudAccountId";
	public static final String LOG_COLLECTION_POLICY_ID_ATT = "logCollectionPolicyId";
	public static final String DEFAULT_REGION_ATT = "defaultRegion";

	protected String id;
	protected String type;
	protected String cloudAccountId;
	protected String logCollectionPolicyId;
	protected String defaultRegion;
	protected XpoScheduledOperation schedOp;

	public CloudAccountInfo() {
	}

	/**
	 * Missing cloudAccountId and logCollectionPolicyId attributes become empty strings, while id,
	 * type and defaultRegion stay null. A re-written element therefore carries an empty
	 * logCollectionPolicyId but no defaultRegion.
	 */
	public void setConfiguration(Element elem) {
		this.id = XMLUtil.getAttribute(elem, ID_ATT, null);
		this.type = XMLUtil.getAttribute(elem, TYPE_ATT, null);
		this.cloudAccountId = XMLUtil.getAttribute(elem, CLOUD_ACCOUNT_ID_ATT,
				"");
		this.logCollectionPolicyId = XMLUtil.getAttribute(elem,
				LOG_COLLECTION_POLICY_ID_ATT, "");
		this.defaultRegion = XMLUtil.getAttribute(elem, DEFAULT_REGION_ATT,
				null);
		Element jobElem = XMLUtil.getFirstElementByTagName(elem,
				"ScheduleOp");
		if (jobElem != null) {
			// A schedule read from the element is marked external, while one set through
			// setSchedOp keeps whatever flag it already has.
			this.schedOp = new XpoScheduledOperation();
			this.schedOp.setConfiguration(jobElem);
			this.schedOp.setExternal(true);
		}
	}

	public Element getConfiguration(Document doc) {
		Element cloudAccountInfoElem = doc
				.createElement(CLOUD_ACCOUNT_INFO_TAG);
		cloudAccountInfoElem.setAttribute(ID_ATT, this.id);
		cloudAccountInfoElem.setAttribute(TYPE_ATT, this.type);
		cloudAccountInfoElem.setAttribute(CLOUD_ACCOUNT_ID_ATT,
				this.cloudAccountId);
		// Only the two optional attributes are guarded; id, type and cloudAccountId are always
		// written.
		if (this.logCollectionPolicyId != null)
			cloudAccountInfoElem.setAttribute(LOG_COLLECTION_POLICY_ID_ATT,
					this.logCollectionPolicyId);
		if (this.defaultRegion != null)
			cloudAccountInfoElem.setAttribute(DEFAULT_REGION_ATT,
					this.defaultRegion);
		if (this.schedOp != null) {
			Element e = this.schedOp.getConfiguration(doc);
			if (e != null)
				cloudAccountInfoElem.appendChild(e);
		}
		return cloudAccountInfoElem;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Falls back to "N/A" when no account id is set or the AddressBook has no account with that
	 * id.
	 */
	public String getName() {
		if (this.cloudAccountId != null) {
			Account cloudAccount = AddressBook.getInstance().getAccountById(
					this.cloudAccountId);
			if (cloudAccount != null)
				return cloudAccount.getAccountName();
		}
		return "N/A";
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCloudAccountId() {
		return this.cloudAccountId;
	}

	public void setCloudAccountId(String cloudAccountId) {
		this.cloudAccountId = cloudAccountId;
	}

	/**
	 * Same lookup as getName, but it yields null instead of a placeholder.
	 */
	public Account getCloudAccount() {
		if (this.cloudAccountId != null) {
			Account cloudAccount = AddressBook.getInstance().getAccountById(
					this.cloudAccountId);
			if (cloudAccount != null)
				return cloudAccount;
		}
		return null;
	}

	public String getLogCollectionPolicyId() {
		return this.logCollectionPolicyId;
	}

	public void setLogCollectionPolicyId(String logCollectionPolicyId) {
		this.logCollectionPolicyId = logCollectionPolicyId;
	}

	public String getDefaultRegion() {
		return this.defaultRegion;
	}

	public void setDefaultRegion(String defaultRegion) {
		this.defaultRegion = defaultRegion;
	}

	public XpoScheduledOperation getSchedOp() {
		return this.schedOp;
	}

	public void setSchedOp(XpoScheduledOperation schedOp) {
		this.schedOp = schedOp;
	}
}
