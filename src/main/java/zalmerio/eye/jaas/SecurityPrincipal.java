/*
 * Wraps a ZalmerioUser as a Java Principal, together with a validator and an external validator
 * that can be replaced later. Equality compares users, while hashCode and toString use the user's
 * name. clone gives the copy its own user.clone() result, but both copies share the same
 * validators.
 */
package zalmerio.eye.jaas;

import java.security.Principal;

import org.apache.log4j.Logger;

import zalmerio.eye.entities.ZalmerioUser;

public class SecurityPrincipal implements Principal, Cloneable {
	protected ZalmerioUser user;
	protected Validator validator;
	protected Validator externalValidator;

	protected static final Logger log = Logger.getLogger(SecurityPrincipal.class);

	public SecurityPrincipal(ZalmerioUser user) {
		this(user, null);
	}

	public SecurityPrincipal(ZalmerioUser user, Validator validator) {
		this(user, validator, null);
	}

	public SecurityPrincipal(ZalmerioUser user, Validator validator, Validator externalValidator) {
		this.user = user;
		this.validator = validator;
		this.externalValidator = externalValidator;
	}

	/**
	 * Equality goes by user while hashCode goes by name, so the two agree only if equal users
	 * report equal names. A null user throws here and in getName.
	 */
	public boolean equals(Object another) {
		if (another instanceof SecurityPrincipal) {
			return user.equals(((SecurityPrincipal) another).getUser());
		}
		return false;
	}

	/**
	 * The shallow copy is assigned before the user is cloned. If user.clone throws
	 * CloneNotSupportedException, the error is logged and the copy is returned still sharing the
	 * original user.
	 */
	public Object clone() {
		SecurityPrincipal principal = null;
		try {
			principal = (SecurityPrincipal) super.clone();
			if (user != null) {
				principal.user = (ZalmerioUser) user.clone();
			}
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone security principal " + this, e);
		}
		return principal;
	}

	public String toString() {
		return getName();
	}

	public int hashCode() {
		return getName().hashCode();
	}

	public String getName() {
		return user.getName();
	}

	public ZalmerioUser getUser() {
		return user;
	}

	public Validator getValidator() {
		return validator;
	}

	public Validator getExternalValidator() {
		return externalValidator;
	}

	public void setExternalValidator(Validator externalValidator) {
		this.externalValidator = externalValidator;
	}
}
