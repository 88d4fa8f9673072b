/*
 * The kinds of audited action, which AuditWriter maps to core audit type strings.
 */
package zalmerio.middleware.bl.commons.audit;

public enum AuditActionType {

	ADD,
	DELETE,
	CHANGE,
	VIEW,
	EXECUTE,
	GENERAL
	
}
