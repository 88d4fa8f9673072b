package com.zalmerio.plugins.common.interfaces.security.interfaces;

/**
 * The outcome of a validation by a security plug-in.
 * <ul>
 * <li>VALID: the user is known and may log in</li>
 * <li>INVALID: the user was refused</li>
 * <li>CONTINUE: more steps are needed (for example a redirect to an identity provider)</li>
 * <li>ERROR: the validation failed</li>
 * </ul>
 */
public enum XPLGValidatorState {
	VALID,
	INVALID,
	CONTINUE,
	ERROR
}
