package zalmerio.eye.site.widgets.actions.tasks.api;

/**
 * Lists API error kinds, each tied to a fixed integer code from 0 to 6 that getValue returns.
 */
public enum XplgApiErrorCode {
	CODE_0_UNKOWN_ERROR(0), 
	CODE_1_INTERNAL_ERROR(1), 
	CODE_2_RESULT_EXCEED_MAX_ALLOWED_THRESHOLD(2), 
	CODE_3_TIMEOUT(3), 
	CODE_4_CANCELED(4), 
	CODE_5_RESOURCES_EXCEED(5), 
	CODE_6_USER_ERROR(6);

	private final int code;

	private XplgApiErrorCode(int code) {
		this.code = code;
	}

	public int getValue() {
		return code;
	}
}
