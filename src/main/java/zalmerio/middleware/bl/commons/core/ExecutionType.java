/*
 * Enumerates four execution kinds: unknown, manual, scheduled and triggered.
 */
package zalmerio.middleware.bl.commons.core;

/**
 * Execution type
 *
 */
public enum ExecutionType {
	UNKNOWN,
	MANUAL,
	SCHEDULED,
	TRIGGERED
}
