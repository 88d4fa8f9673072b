package zalmerio.middleware.bl.commons.audit;

/**
 * Thrown when an executer cannot give the audit message of its action, for example when it has
 * not implemented getAuditMessage.
 */
public class AuditException extends Exception {

	private static final long serialVersionUID = -3128734566093217844L;

	public AuditException(String msg) {
		super(msg);
	}

	public AuditException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
