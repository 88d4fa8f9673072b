/*
 * Integer codes shared by report classes: runtime statuses unknown, success and failure, and two
 * rules for combining data-report statuses.
 */
package zalmerio.eye.reports;

public class ReportsConstants 
{ 	
	public static final int UNKNOWN_STATUS = 0;
	public static final int SUCCESS_STATUS = 1;
	public static final int FAILURE_STATUS = 2;
	
	public static final int AT_LEAST_ONE_RULE = 0;
	public static final int ALL_RULE = 1; 
	

	
}
