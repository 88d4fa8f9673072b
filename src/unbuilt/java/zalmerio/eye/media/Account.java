/*
 * Base for accounts the media layer works with, holding identity, display and administrative
 * fields, cloud location data, a time zone and an optional AccountPolicy, and converting them to
 * and from an Account XML element. setConfiguration reads attributes with defaults and builds the
 * policy reflectively from a nested AccountPolicy element. getConfiguration writes them back,
 * adding an account type looked up in AddressBook. Subclasses supply getType and getTypeForDisplay
 * and may override the hooks that return null or false here, such as host, password, default
 * policy, subtype and verifiability.
 */
package zalmerio.eye.media;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class Account implements XmlCofingFile, Cloneable {
    public static final String ATT_ID = "id";
    public static final String ATT_NAME = "name";
    public static final String ATT_DESC = "description";
    public static final String ACCOUNT_TAG = "Account";
    public static final String ATT_ACC_TYPE = "accountType";
    public static final String ATT_MEDIA_CLASS = "mediaClass";
    public static final String ATT_IS_EDITABLE = "isEditable";
    public static final String ATT_IS_SYSTEM_ACCOUNT = "isSystemAccount";
    public static final String ATT_ADMIN_EMAIL = "adminEmail";
    public static final String ATT_ENABLED = "enabled";
    public static final String ATT_CLOUD_ACCOUNT_TYPE = "cloudAccountType";
    public static final String ATT_CLOUD_ACCOUNT_ID = "cloudAccountId";
    public static final String ATT_CLOUD_REGION = "cloudRegion";
    public static final String ATT_CLOUD_INSTANCE_ID = "cloudInstanceId";
    public static final String ATT_TIME_ZONE_ID = "timeZoneId";

    /**
     * Starts at 0 and is neither read nor written by the XML methods, so it lasts only as long as
     * the object.
     */
    protected int mode = 0;
    protected String accountName = "";
    protected String id = null;
    protected String description = "";
    /**
     * Null means no explicit media class, in which case MediaManager.getMediaByAccount falls back
     * to the account type.
     */
    protected String mediaClass = null;
    protected boolean isEditable = true;
    protected boolean isSystemAccount = false;
    protected AccountPolicy accountPolicy = null;
    protected String adminEmail = null;
    protected boolean enabled = true;
    protected String cloudAccountType = null;
    protected String cloudAccountId = null;
    protected String cloudRegion = null;
    protected String cloudInstanceId = null;
    /**
     * No initializer, so it is null until set or read from XML.
     */
    protected String timeZoneId;

    public String getAccountName() {
        return accountName;
    }

    public String getId() {
        return id;
    }

    public void setAccountName(String _name) {
        accountName = _name;
    }

    public void setId(String _id) {
        id = _id;
    }

    public void setDescription(String _desc) {
        description = _desc;
    }

    public String getDescription() {
        return description;
    }

    public String getMediaClass() {
        return mediaClass;
    }

    public void setMediaClass(String mediaClass) {
        this.mediaClass = mediaClass;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isSystemAccount() {
        return isSystemAccount;
    }

    @Override
    public void setConfiguration(Element elem) {
        if (elem == null) {
            return;
        }
        // DOM getAttribute returns an empty string for an absent attribute, so a missing id or
        // name becomes "" rather than null; getTypeAndId would then give "type:".
        setId(elem.getAttribute(ATT_ID));
        setAccountName(elem.getAttribute(ATT_NAME));
        setDescription(XMLUtil.getAttribute(elem, ATT_DESC, ""));
        String str = elem.getAttribute(ATT_MEDIA_CLASS);
        // A blank or whitespace-only value is ignored and the current mediaClass kept; a non-blank
        // value is stored untrimmed.
        if (str != null && str.trim().length() > 0) {
            setMediaClass(str);
        }
        isEditable = XMLUtil.getAttribute(elem, ATT_IS_EDITABLE, true);
        isSystemAccount = XMLUtil.getAttribute(elem, ATT_IS_SYSTEM_ACCOUNT, false);
        // These optional attributes default to null when absent, matching getConfiguration, which
        // writes each only when it is non-null.
        adminEmail = XMLUtil.getAttribute(elem, ATT_ADMIN_EMAIL, null);
        enabled = XMLUtil.getAttribute(elem, ATT_ENABLED, true);
        cloudAccountType = XMLUtil.getAttribute(elem, ATT_CLOUD_ACCOUNT_TYPE, null);
        cloudAccountId = XMLUtil.getAttribute(elem, ATT_CLOUD_ACCOUNT_ID, null);
        cloudRegion = XMLUtil.getAttribute(elem, ATT_CLOUD_REGION, null);
        cloudInstanceId = XMLUtil.getAttribute(elem, ATT_CLOUD_INSTANCE_ID, null);
        timeZoneId = XMLUtil.getAttribute(elem, ATT_TIME_ZONE_ID, null);
        // The policy is replaced only when the element exists and Configurator returns an object,
        // otherwise the previous policy stays; an object that is not an AccountPolicy throws
        // ClassCastException.
        Element accountPolicyElement = XMLUtil.getElementByTagName(elem, AccountPolicy.ACCOUNT_POLICY_TAG);
        if (accountPolicyElement != null) {
            Object obj = Configurator.createInstance(accountPolicyElement);
            if (obj != null) {
                accountPolicy = (AccountPolicy) obj;
                accountPolicy.setConfiguration(accountPolicyElement);
            }
        }
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(ACCOUNT_TAG);
        elem.setAttribute(ATT_ID, getId());
        elem.setAttribute(ATT_NAME, getAccountName());
        // Serialization depends on the AddressBook singleton to name this account's type;
        // setConfiguration never reads this attribute back.
        elem.setAttribute(ATT_ACC_TYPE, AddressBook.getInstance().getAccountType(this).toString());
        if (getDescription() != null) {
            elem.setAttribute(ATT_DESC, getDescription());
        }
        if (mediaClass != null) {
            elem.setAttribute(ATT_MEDIA_CLASS, getMediaClass());
        }
        // Boolean attributes are always written as "true" or "false", so reading them back never
        // falls to the defaults.
        elem.setAttribute(ATT_IS_EDITABLE, String.valueOf(isEditable()));
        elem.setAttribute(ATT_IS_SYSTEM_ACCOUNT, String.valueOf(isSystemAccount()));
        if (adminEmail != null) {
            elem.setAttribute(ATT_ADMIN_EMAIL, adminEmail);
        }
        elem.setAttribute(ATT_ENABLED, String.valueOf(isEnabled()));
        if (cloudAccountType != null) {
            elem.setAttribute(ATT_CLOUD_ACCOUNT_TYPE, cloudAccountType);
        }
        if (cloudAccountId != null) {
            elem.setAttribute(ATT_CLOUD_ACCOUNT_ID, cloudAccountId);
        }
        if (cloudRegion != null) {
            elem.setAttribute(ATT_CLOUD_REGION, cloudRegion);
        }
        if (cloudInstanceId != null) {
            elem.setAttribute(ATT_CLOUD_INSTANCE_ID, cloudInstanceId);
        }
        if (timeZoneId != null) {
            elem.setAttribute(ATT_TIME_ZONE_ID, timeZoneId);
        }
        if (accountPolicy != null) {
            Element accountPolicyElement = accountPolicy.getConfiguration(doc);
            if (accountPolicyElement != null) {
                elem.appendChild(accountPolicyElement);
            }
        }
        return elem;
    }

    public abstract String getType();

    public abstract String getTypeForDisplay();

    public boolean isVerifiable() {
        return false;
    }

    /**
     * Returns the subtype of the account, or null if a subtype is not relevant.
     */
    public String getSubType() {
        return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Null parts become empty strings; for example, type "ftp" with a null id gives "ftp:".
     */
    public String getTypeAndId() {
        String type = getType();
        if (type == null) {
            type = "";
        }
        String id = getId();
        if (id == null) {
            id = "";
        }
        return type + ":" + id;
    }

    /**
     * Queries the site metadata manager on every call with the kind "Account" and this id; nothing
     * is cached.
     */
    public ModuleMemberPermissions getPermissions() {
        return SiteManagment.getInstance().getMetaDataMgr().getApptagsPermissions("Account", id, true, false);
    }

    /**
     * Delegates to equals, which is object identity unless a subclass overrides it; null gives
     * false.
     */
    public boolean hasSameSettings(Account acc) {
        return acc != null && acc.equals(this);
    }

    /**
     * Returns null, and setPassword discards its argument, so a subclass must override both to
     * keep a password.
     */
    public String getPassword() {
        return null;
    }

    public void setPassword(String password) {
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getHost() {
        return null;
    }

    /**
     * Falls back to getDefaultAccountPolicy, which is null in this class, so the result may be
     * null; the field stays unset, so getConfiguration still omits the policy element.
     */
    public AccountPolicy getAccountPolicy() {
        if (accountPolicy == null) {
            return getDefaultAccountPolicy();
        }
        return accountPolicy;
    }

    public void setAccountPolicy(AccountPolicy accountPolicy) {
        this.accountPolicy = accountPolicy;
    }

    public AccountPolicy getDefaultAccountPolicy() {
        return null;
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    public void setAdminEmail(String adminEmail) {
        this.adminEmail = adminEmail;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getCloudAccountType() {
        return cloudAccountType;
    }

    public void setCloudAccountType(String cloudAccountType) {
        this.cloudAccountType = cloudAccountType;
    }

    public String getCloudAccountId() {
        return cloudAccountId;
    }

    public void setCloudAccountId(String cloudAccountId) {
        this.cloudAccountId = cloudAccountId;
    }

    public String getCloudRegion() {
        return cloudRegion;
    }

    public void setCloudRegion(String cloudRegion) {
        this.cloudRegion = cloudRegion;
    }

    public String getCloudInstanceId() {
        return cloudInstanceId;
    }

    public void setCloudInstanceId(String cloudInstanceId) {
        this.cloudInstanceId = cloudInstanceId;
    }

    /**
     * Type, account id and instance id must all be non-empty, while region is not checked; type
     * and account id set with an instance id of "" gives false.
     */
    public boolean isCloudInstance() {
        return cloudAccountType != null && cloudAccountType.length() > 0 &&
            cloudAccountId != null && cloudAccountId.length() > 0 &&
            cloudInstanceId != null && cloudInstanceId.length() > 0;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }
}
