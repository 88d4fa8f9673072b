/*
 * Fixed set of twenty-two constants naming the context an audited action is recorded under.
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
	DATA_SYNC,
	APP_TAGS, 
	FOLDERS_LOGS,
	EXPORT,
	USERS,
	TEMPLATES,
	TASKS,
	GENERAL,
	FORMS,
	AUTHENTICATION,
	GUIDE_ME,
	ASSETS;
}
