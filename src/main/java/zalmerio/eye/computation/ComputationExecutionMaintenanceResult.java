/*
 * Carries the outcome of removeExecutions as two int codes, maintenanceResult and failureCause,
 * whose values are the constants below. A new instance starts at RESULT_NA with cause CAUSE_NA,
 * and the two helpers test for NOT_REMOVED and LOCKED.
 */
package zalmerio.eye.computation;

public class ComputationExecutionMaintenanceResult
{
  public static final int RESULT_NA = 0;
  public static final int EXECUTION_REMOVED = 1;
  public static final int EXECUTION_NOT_REMOVED = 2;
  public static final int CAUSE_NA = 0;
  public static final int NO_DATA = 1;
  public static final int LOCKED = 2;
  protected int maintenanceResult = 0;
  /**
   * Stays 0 (CAUSE_NA) when the removal succeeds.
   */
  protected int failureCause;

  public ComputationExecutionMaintenanceResult()
  {
  }

  public ComputationExecutionMaintenanceResult(int maintenanceResult, int failureCause)
  {
    this.maintenanceResult = maintenanceResult;
    this.failureCause = failureCause;
  }

  public boolean notRemoved()
  {
    return getMaintenanceResult() == 2;
  }

  public boolean executionLocked() {
    return getFailureCause() == 2;
  }

  public int getMaintenanceResult() {
    return this.maintenanceResult;
  }

  public void setMaintenanceResult(int maintenanceResult) {
    this.maintenanceResult = maintenanceResult;
  }

  public int getFailureCause() {
    return this.failureCause;
  }

  public void setFailureCause(int failureCause) {
    this.failureCause = failureCause;
  }
}
