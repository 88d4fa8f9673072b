/*
 * Represents a user principal of type "user" that adds a mail address and a disabled flag to the
 * group membership and administration links it inherits. Admin status is worked out from those
 * links: directly by membership in a group named "administrators", otherwise through each linked
 * group's own admin test.
 */
package zalmerio.eye.entities;

import java.util.Collection;
import java.util.HashSet;

public class ZalmerioUser extends ZalmerioGroupMemberPrincipal {
	public static final String USER_TYPE = "user";
	public static final String MAIL_ADDRESS_ATT = "mailAddress";
	public static final String IS_DISABLED = "isDisabled";

	protected String mailAddress;
	protected boolean disabled;

	public ZalmerioUser() {
		mailAddress = null;
		disabled = false;
	}
	public ZalmerioUser(String name) {
		super(name);
		mailAddress = null;
		disabled = false;
	}
	public ZalmerioUser(String name, String displayName) {
		super(name, displayName);
		mailAddress = null;
		disabled = false;
	}
	public ZalmerioUser(String name, String displayName, String description) {
		super(name, displayName, description);
		mailAddress = null;
		disabled = false;
	}

	@Override
	public String getType() {
		return USER_TYPE;
	}

	/**
	 * The lookup is by group name, so only an associated group keyed "administrators" returns
	 * early here. Administered groups are checked only in the union loop below.
	 */
	public boolean isAdmin() {
		if (getAssociatedGroup("administrators") != null) {
			return true;
		}
		Collection<ZalmerioGroup> col = getAssociatedGroups();
		HashSet<ZalmerioGroup> groups = new HashSet<>(col);
		groups.addAll(getAdministeredGroups());

		for (ZalmerioGroup group : groups) {
			if (group != null && group.isAdminGroup()) {
				return true;
			}
		}

		return false;
	}

	public String getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
}
