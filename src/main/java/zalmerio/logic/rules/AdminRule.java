package zalmerio.logic.rules;

/**
 * <p>Title: AdminRule</p>
 *
 * <p>Description:
 * A basic admin rule that simply identifies the current admin status
 * of the executed rule
 * </p>*
 */
public class AdminRule extends AbstractRule {
	
	/* Admin types possible at the moment */
	/** the object has been set to FINISHED status */
	public static final int FINISHED_TYPE = 1;
	
	/** the object has been removed by the user and should be deleted */
	public static final int REMOVED_TYPE = 2;
	
	/** Group name where Admin Rules are stored */
	public static final String ADMIN_GROUP = "adminGroup";
	
	
	/**
	 * Expected to hold FINISHED_TYPE or REMOVED_TYPE; 0 until set.
	 */
	protected int adminType;
	
	protected long timestamp;
	
	/**
	 * Admin rules start in ADMIN_GROUP instead of the default group.
	 */
	public AdminRule() {
		super();
		setRuleGroup(ADMIN_GROUP);
	}

	public int getAdminType() {
		return adminType;
	}

	public void setAdminType(int adminType) {
		this.adminType = adminType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
}
