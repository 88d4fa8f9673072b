/*
 * Holds the settings shared by every kind of account and converts them to and from an XML element.
 * setConfiguration reads the attributes and an optional AccountPolicy child, and getConfiguration
 * writes them back under the Account tag. The object is also an asset and its own asset data.
 * updateAssetMeta builds the asset metadata lazily from the name, description, id and a type
 * derived from getType, and name(), type() and id() try to build it before reading from it. verify
 * delegates to the media that MediaManager picks for this account, and subclasses supply the type
 * and may override password, host, subtype, verifiability and the default policy.
 */
package zalmerio.eye.media;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetIdBuilder;
import zalmerio.common.assets.config.AssetData;
import zalmerio.common.assets.config.AssetMetadata;
import zalmerio.config.XmlCofingFile;
import zalmerio.core.assets.services.actions.impl.verify.Verifiable;
import zalmerio.core.assets.services.actions.impl.verify.VerifyRequest;
import zalmerio.core.assets.services.actions.impl.verify.VerifyResponse;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class Account implements XmlCofingFile, Cloneable, AssetData, Asset<AssetData>, Verifiable {

	public static final String ATT_ID = "id";
	public static final String ATT_NAME = "name";
	public static final String ATT_DESC = "description";
	public static final String ACCOUNT_TAG = "Account";
	public static final String ATT_ACC_TYPE = "accountType";
	public static final String ATT_MEDIA_CLASS = "mediaClass";
	public static final String ATT_IS_EDITABLE = "isEditable";
	public static final String ATT_IS_REMOVABLE = "isRemovable";
	public static final String ATT_IS_SYSTEM_ACCOUNT = "isSystemAccount";
	public static final String ATT_ADMIN_EMAIL = "adminEmail";
	public static final String ATT_ENABLED = "enabled";
	public static final String ATT_CLOUD_ACCOUNT_TYPE = "cloudAccountType";
	public static final String ATT_CLOUD_ACCOUNT_ID = "cloudAccountId";
	public static final String ATT_CLOUD_REGION = "cloudRegion";
	public static final String ATT_CLOUD_INSTANCE_ID = "cloudInstanceId";
	public static final String ATT_TIME_ZONE_ID = "timeZoneId";
	
	private static final long serialVersionUID = 3441758013967286356L;

	/**
	 * Only stored and returned here; setConfiguration and getConfiguration neither read nor write
	 * it.
	 */
	protected int			mode		=	0;
	protected String		accountName  	= "";
	/**
	 * Null until set. getTypeAndId turns a null id into an empty string, while updateAssetMeta
	 * passes it to AssetIdBuilder as it is.
	 */
	protected String		id  	= null;
	protected String		description	= "";
	/**
	 * When this is non-empty, MediaManager.getMediaByAccount instantiates this class name directly
	 * and skips every type-based rule.
	 */
	protected String		mediaClass  	= null;
	protected boolean		isEditable = true;
	//a flag that marks whether the account can be removed
	private boolean		isRemovable = true;
	//a flag that marks whether the account is a system account
	protected boolean		isSystemAccount = false;
	
	//the policy associated with this account
	protected AccountPolicy accountPolicy = null;
	protected String adminEmail = null;
	protected boolean 		enabled = true;
	/**
	 * isCloudInstance needs this field, cloudAccountId and cloudInstanceId all to be non-empty;
	 * cloudRegion is not part of that test.
	 */
	protected String 		cloudAccountType = null;
	protected String 		cloudAccountId = null;
	protected String 		cloudRegion = null;
	protected String 		cloudInstanceId = null;
	protected String		timeZoneId;
	/**
	 * Built once by updateAssetMeta and kept afterwards. Later changes to the name, id or
	 * description do not reach it unless setAssetMeta replaces it.
	 */
	protected AssetMetadata assetMeta = null;
	protected String implName;
	
	public void setConfiguration(Element elem) {
		if (elem == null)
			return;
		
		// id and name go through DOM getAttribute, which returns an empty string for a missing
		// attribute, so a missing id or name becomes empty rather than null.
		setId(elem.getAttribute(ATT_ID));
		setAccountName(elem.getAttribute(ATT_NAME));
		setDescription(XMLUtil.getAttribute(elem, ATT_DESC, ""));
		
		// A blank or missing mediaClass attribute keeps the current value instead of clearing it.
		String str = elem.getAttribute(ATT_MEDIA_CLASS);
		if(str.trim().isEmpty() == false) {
			setMediaClass(str);
		}
		
		// Missing flags fall back to the same values the field initializers use: editable,
		// removable and enabled are true, and system account is false. Missing optional strings
		// fall back to null.
		isEditable = XMLUtil.getAttribute(elem, ATT_IS_EDITABLE, true);
		isRemovable = XMLUtil.getAttribute(elem, ATT_IS_REMOVABLE, true);
		isSystemAccount = XMLUtil.getAttribute(elem, ATT_IS_SYSTEM_ACCOUNT, false);
		adminEmail = XMLUtil.getAttribute(elem, ATT_ADMIN_EMAIL, null);
		enabled = XMLUtil.getAttribute(elem, ATT_ENABLED, true);
		cloudAccountType = XMLUtil.getAttribute(elem, ATT_CLOUD_ACCOUNT_TYPE, null);
		cloudAccountId = XMLUtil.getAttribute(elem, ATT_CLOUD_ACCOUNT_ID, null);
		cloudRegion = XMLUtil.getAttribute(elem, ATT_CLOUD_REGION, null);
		cloudInstanceId = XMLUtil.getAttribute(elem, ATT_CLOUD_INSTANCE_ID, null);
		timeZoneId = XMLUtil.getAttribute(elem, ATT_TIME_ZONE_ID, null);
		// Configurator chooses the policy class from the AccountPolicy element, and the new policy
		// then configures itself from that same element. If no instance is created, any earlier
		// policy stays in place.
		Element accountPolicyElement = XMLUtil.getElementByTagName(elem, "AccountPolicy");
		if (accountPolicyElement != null) {
			Object obj = Configurator.createInstance(accountPolicyElement);
			if (obj != null) {
				accountPolicy = (AccountPolicy)obj;
				accountPolicy.setConfiguration(accountPolicyElement);
			}
		}
		
		
		// Runs last so that new metadata is built from the id, name and description just read.
		// Metadata that already exists is left unchanged.
		updateAssetMeta();
		
	}

	/**
	 * Optional attributes whose values are null are left out, so reading the element back with
	 * setConfiguration gives them their defaults again.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(ACCOUNT_TAG);
		elem.setAttribute(ATT_ID, getId());
		elem.setAttribute(ATT_NAME, getAccountName());
		// The account type comes from AddressBook rather than from getType. It is written here,
		// but setConfiguration never reads it back.
		elem.setAttribute(ATT_ACC_TYPE, AddressBook.getInstance().getAccountType(this).toString());
		if(getDescription() != null)
			elem.setAttribute(ATT_DESC, getDescription());
		
		if(mediaClass != null)
			elem.setAttribute(ATT_MEDIA_CLASS, getMediaClass());

		elem.setAttribute(ATT_IS_EDITABLE, String.valueOf(isEditable()));
		elem.setAttribute(ATT_IS_REMOVABLE, String.valueOf(isRemovable()));
		elem.setAttribute(ATT_IS_SYSTEM_ACCOUNT, String.valueOf(isSystemAccount()));
		if (adminEmail != null)
			elem.setAttribute(ATT_ADMIN_EMAIL, adminEmail);
		elem.setAttribute(ATT_ENABLED, String.valueOf(isEnabled()));
		if(cloudAccountType != null)
			elem.setAttribute(ATT_CLOUD_ACCOUNT_TYPE, cloudAccountType);
		if(cloudAccountId != null)
			elem.setAttribute(ATT_CLOUD_ACCOUNT_ID, cloudAccountId);
		
		if(cloudRegion != null)
			elem.setAttribute(ATT_CLOUD_REGION, cloudRegion);
		if(cloudInstanceId != null)
			elem.setAttribute(ATT_CLOUD_INSTANCE_ID, cloudInstanceId);
		if(timeZoneId != null)
			elem.setAttribute(ATT_TIME_ZONE_ID, timeZoneId);
		

		// Reads the field directly, so a policy is written only when one was set explicitly. A
		// fallback from getDefaultAccountPolicy is never serialized.
		if (accountPolicy != null) {
			Element accountPolicyElement = accountPolicy.getConfiguration(doc);
			if (accountPolicyElement != null)
				elem.appendChild(accountPolicyElement);
		}

		return elem;
	}
	
	/**
	 * Builds metadata only when none exists and getAssetType is non-null; otherwise the Asset
	 * accessors fall back to the plain fields. As defined here getAssetType never returns null,
	 * because string concatenation turns a null type into the text null, so the check matters only
	 * for overrides.
	 */
	protected void updateAssetMeta() {
		
		if(assetMeta == null) {			
			if(getAssetType() == null) return;
			
			AssetMetadata meta = new AssetMetadata();
			meta.setName(getAccountName());
			meta.setDesc(getDescription());
			meta.setType(getAssetType());
			// The asset id joins the account id with the asset type through the builder.
			final String id = AssetIdBuilder.newBuilder()
							.id(getId())
							.type(meta.getType())
							.build();
			meta.setId(id);
			assetMeta = meta;
		}
	}
	
	/**
	 * For example, a subclass whose getType returns ftp yields assetftp.
	 */
	protected String getAssetType() {
		return "asset"+this.getType();
	}
	
	public abstract String getType();
	public abstract String getTypeForDisplay();

	/**
	 * 
	 * @return true if a specific account class can be verified.
	 * Returns false unless a subclass overrides it.
	 */
	public boolean isVerifiable() {
		return false;
	}

	/**
	 * 
	 * @return the account's subtype as a string
	 */
	public String getSubType() {
		//default
		return null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Null parts become empty, so an account of type ftp with no id gives ftp: and the result is
	 * never null.
	 */
	public String getTypeAndId() {
		String type = getType();
		if (type == null)
			type = "";
		String id = getId();
		if (id == null)
			id = "";
		return type + ":"+ id;
	}
	
	public ModuleMemberPermissions getPermissions()  {
		return SiteManagment.getInstance().getMetaDataMgr().getApptagsPermissions("Account", id, true, false);
	}
	
	/**
	 * Depends on equals. Unless a subclass overrides equals, this is an identity check, so a
	 * separate copy with identical fields does not match.
	 */
	public boolean hasSameSettings(Account acc) {
		return acc != null && acc.equals(this);
	}
	
	/**
	 * get Passeword
	 */
	public String getPassword() {
		return null;
	};
	
	/**
	 * set Passeword
	 */
	public void setPassword(String password) {
	};
	
	/**
	 * get host
	 */
	public String getHost() {
		return null;
	};
	
	/**
	 * 
	 * @return This object account's policy. In case it is has set (not null) it will be returned. 
	 * Otherwise, default account policy will be returned
	 */
	public AccountPolicy getAccountPolicy() {
		return accountPolicy == null ? getDefaultAccountPolicy() : accountPolicy;
	}
	
	/**
	 * 
	 * @return A basic account policy for a certain type
	 */
	public AccountPolicy getDefaultAccountPolicy() {
		return null;
	}
	
	/**
	 * A null or empty value in any of the three checked fields makes the result false.
	 */
	public boolean isCloudInstance() {
		return cloudAccountType != null && cloudAccountType.isEmpty() == false
				&& cloudAccountId != null && cloudAccountId.isEmpty() == false
				&& cloudInstanceId != null && cloudInstanceId.isEmpty() == false;
	}

	@Override
	public AssetData data() {
		return this;
	}

	/**
	 * name(), type() and id() each try to build the metadata first, so the fallbacks apply only
	 * when no metadata can be built.
	 */
	@Override
	public String name() {		
		updateAssetMeta();		
		return assetMeta == null ? this.getAccountName() : assetMeta.getName();
	}

	@Override
	public String type() {
		updateAssetMeta();
		return assetMeta == null ? getAssetType() : assetMeta.getType();
	}

	@Override
	public String id() {		
		updateAssetMeta();		
		return assetMeta == null ? this.getId() : assetMeta.getId();
	}

	@Override
	public AssetMetadata meta() {
		return assetMeta;
	}
	
	/**
	 * When no media matches the account, the response is returned with its default success value
	 * untouched.
	 */
	@Override
	public VerifyResponse verify(VerifyRequest verifyRequest) throws Exception {
		VerifyResponse res = new VerifyResponse();		
		Media media = MediaManager.newInstance().getMediaByAccount(this);		
		if(media != null) {
			boolean isVerified = media.verify(this, verifyRequest.isDebug());
			
			// The response fields are filled in before the throw, but on this path the response is
			// never returned; the caller gets only the exception with the media's message.
			if(isVerified == false && media.getLastErrorMessage() != null){
				res.setSuccess(false);
				res.setErrorMessage(media.getLastErrorMessage());
				// A failed verification with no error message falls through and is reported as
				// a failure without an exception.
				throw new Exception(media.getLastErrorMessage()); 
			}
			
			res.setSuccess(isVerified);
		}
		
		return res;	
	}
		
	/**
	 * Relies on Object.clone, which makes a shallow copy, so the policy and the asset metadata are
	 * shared with the original.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <A extends Asset<?>> A copy() {
		try {
			return (A)clone();
	     } catch (CloneNotSupportedException e) {
	         throw new RuntimeException(e);
	     }
	}
	
	/**
	 * Changes only accountName. Once metadata exists, name() keeps returning the name stored in
	 * that metadata.
	 */
	@Override
	public void setName(String name) {
		this.accountName = name;
	}

	/**
	 * set mode.
	 * @param mode mode
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * set account Name.
	 * @param name name
	 */
	public void setAccountName(String name) {
		this.accountName = name;
	}

	/**
	 * set Id.
	 * @param id id
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * set description.
	 * @param description description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * set media class
	 * @param mediaClass the mediaClass
	 */
	public void setMediaClass(String mediaClass) {
		this.mediaClass = mediaClass;
	}

	/**
	 * set Editable.
	 * @param isEditable is Editable
	 */
	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	/**
	 * set Removable.
	 * @param isRemovable is removable
	 */
	public void setRemovable(boolean isRemovable) {
		this.isRemovable = isRemovable;
	}
	
	/**
	 * set isSystemAccount.
	 * @param isSystemAccount is system account
	 */
	public void setSystemAccount(boolean isSystemAccount) {
		this.isSystemAccount = isSystemAccount;
	}
	
	public void setAccountPolicy(AccountPolicy accountPolicy) {
		this.accountPolicy = accountPolicy;
	}
	
	public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
		
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setCloudAccountType(String cloudAccountType) {
		this.cloudAccountType = cloudAccountType;
	}
	
	public void setCloudAccountId(String cloudAccountId) {
		this.cloudAccountId = cloudAccountId;
	}
	
	public void setCloudRegion(String cloudRegion) {
		this.cloudRegion = cloudRegion;
	}
	
	public void setCloudInstanceId(String cloudInstanceId) {
		this.cloudInstanceId = cloudInstanceId;
	}
	
	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}
	
	/**
	 * Replacing the metadata, or setting it to null, lets updateAssetMeta rebuild it from the
	 * current fields on the next accessor call.
	 */
	public void setAssetMeta(AssetMetadata meta) {
		assetMeta = meta;
	}

	/**
	 * get mode.
	 * @return mode
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * get Account Name.
	 * @return account name
	 */
	public String getAccountName() {
		return accountName;
	}

	/**
	 * get Id.
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * get description.
	 * @return description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * @return the mediaClass
	 */
	public String getMediaClass() {
		return mediaClass;
	}

	/**
	 * is Editable?
	 * @return true/false
	 */
	public boolean isEditable() {
		return isEditable;
	}
	
	/**
	 * is Removable?
	 * @return true/false
	 */
	public boolean isRemovable() {
		return isRemovable;
	}
	
	/**
	 * is System Account?
	 * @return true/false
	 */
	public boolean isSystemAccount() {
		return isSystemAccount;
	}
	
	public String getAdminEmail() {
		return adminEmail;
	}
	
	/**
	 * is Enabled?
	 * @return enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	public String getCloudAccountType() {
		return cloudAccountType;
	}
	
	public String getCloudAccountId() {
		return cloudAccountId;
	}
	
	public String getCloudRegion() {
		return cloudRegion;
	}
	
	public String getCloudInstanceId() {
		return cloudInstanceId;
	}
	
	public String getTimeZoneId() {
		return timeZoneId;
	}	

	@Override
	public String getImplName() {
		return implName;
	}

	@Override
	public void setImplName(String implName) {
		this.implName = implName;
	}	
}
