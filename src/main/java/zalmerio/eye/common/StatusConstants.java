/*
 * Holds shared string names for statuses and commands, plus integer codes for overall outcome and
 * for failure reasons.
 */
package zalmerio.eye.common;

public class StatusConstants {

	public static final String UNKNOWN = "UNKNOWN";
	
	public static final String RUNNING = "RUNNING";
		
	public static final String PAUSED = "PAUSED";
	
	public static final String COMPLETE = "COMPLETE";
	
	public static final String FAILED = "FAILED";
	
	public static final String CANCELED = "CANCELED";
	
	public static final String CANCEL = "CANCEL";
	
	public static final String STOPPED = "STOPPED";
	
	public static final String PAUSE = "PAUSE";
	
	public static final String RESUME = "RESUME";
	
	public static final String OK = "OK";
	
	/**
	 * The outcome codes and the failure-reason codes below are separate numbering schemes whose
	 * values overlap. For example, 1 is both SUCCESS_STATUS and FAILED_TO_LOAD, so a reader must
	 * know which scheme a code belongs to.
	 */
	public static final int UNKNOWN_STATUS = 0;
	public static final int SUCCESS_STATUS = 1;
	public static final int FAILURE_STATUS = 2;
	
	public static final int FAILED_TO_LOAD = 1;
	public static final int FAILED_TO_CONNECT = 2;
	public static final int FAILED_TO_UPDATE = 3;
	public static final int FAILED_TO_INIT = 4;
	public static final int FAILED_TO_CREATE_DATA_SOURCE = 5;
	public static final int FAILED_TO_CREATED_FILE = 6;
}
