/*
 * Static entry point that forwards audit entries to the core AuditManager after translating the
 * action type to a core string.
 */
package zalmerio.middleware.bl.commons.audit;

import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.UserContext;

public class AuditWriter {

	/**
	 * The shorter overloads default the level to 10 and the action string to null.
	 */
	public static void audit(UserContext userContext, String message, AuditActionType auditActionType) {
		audit(userContext, message, auditActionType, 10, null, null);
	}
	
	public static void audit(UserContext userContext, String message, AuditActionType auditActionType, AuditActionContext context) {
		audit(userContext, message, auditActionType, 10, null, context);
	}
	
	public static void audit(UserContext userContext, String message, AuditActionType auditActionType, AuditActionContext context, int level) {
		audit(userContext, message, auditActionType, level, null, context);
	}
	
	public static void audit(UserContext userContext, String message, AuditActionType auditActionType, int level, String action, AuditActionContext context) {

		AuditManager mngr = AuditManager.getInstance(); 
		
		String coreActionType = translateToCoreAuditType(auditActionType);
		
		// The context is passed by its enum name, or as null when absent.
		mngr.write(level, userContext, coreActionType, action, context != null ? context.toString() : null, message);
	}
	
	/**
	 * ADD and DELETE pass their enum names, and CHANGE and VIEW pass fixed strings. Null, EXECUTE
	 * and GENERAL all become "-", so the core receives the same type for those three.
	 */
	private static String translateToCoreAuditType(AuditActionType auditActionType) {
		
		if (auditActionType == null)
			return "-";
		
		switch (auditActionType) {
			case ADD:
			case DELETE:
				return auditActionType.toString();
			case CHANGE:
				return "CHANGE";
			case VIEW:
				return "VIEW";
			default:
				return "-";
		}
		
	}

}
