/*
 * The application areas an audited action belongs to; AuditWriter records the chosen name as text.
 */
package zalmerio.middleware.bl.commons.audit;

public enum AuditActionContext {

	APPLICATIONS,
	MARKETPLACE,
	USER_SETTINGS,
	CONFIGURATION,
	GRAPH,
	SYSTEM,
	SEARCH_ENGINE,
	ADD_DATA,
	ACCOUNTS,
	MONITORS,
	APP_TAGS,
	FOLDERS_LOGS,
	EXPORT,
	USERS,
	TEMPLATES,
	TASKS,
	GENERAL,
	FORMS,
	AUTHENTICATION
	
}
