/*
 * Describes one maintenance request: the computation query to clean, an optional time window, a
 * grace period and the lock instruction, all read by removeExecutions. Times are epoch
 * milliseconds, with -1 meaning unset; init aligns a set window to roundTo steps and has to be
 * called after the times are set. clone makes a shallow copy, so a clone shares the same query
 * object.
 */
package zalmerio.eye.computation;

import org.apache.log4j.Logger;

import zalmerio.eye.util.DateUtil;

public class ComputationExecutionMaintenanceRequest
  implements Cloneable
{
  /**
   * DELETE_ACTION is compared with action, while RETURN_BY_LOCK and WAIT_BY_LOCK are values of
   * lockInstruction; the first two share the value 1.
   */
  public static final int DELETE_ACTION = 1;
  public static final int RETURN_BY_LOCK = 1;
  public static final int WAIT_BY_LOCK = 2;
  protected int action = 1;
  protected ComputationExecutionQuery compExecutionQuery;
  /**
   * -1 means no lower bound, no upper bound and no grace period, respectively.
   */
  protected long fromTime = -1L;
  protected long toTime = -1L;
  protected long gracePeriod = -1L;
  /**
   * A roundTo of zero or less turns rounding off in init.
   */
  protected long roundTo = DateUtil.DAY;
  protected boolean aggregate = false;
  /**
   * Defaults to RETURN_BY_LOCK.
   */
  protected int lockInstruction = 1;
  protected static final Logger log = Logger.getLogger(ComputationExecutionMaintenanceRequest.class);

  public void init() {
    long round = getRoundTo();
    if (round > 0L) {
      long from = getFromTime();
      // Only positive times are rounded, so the -1 sentinel survives init.
      if (from > 0L) {
        from = DateUtil.getStartTimeByStep(from, round);
        setFromTime(from);
      }
      long to = getToTime();
      if (to > 0L) {
        to = DateUtil.getEndTimeByStep(to, round);
        setToTime(to);
      }
    }
  }

  /**
   * For a Host localhost request with only toTime set, this reads "Delete Host localhost older
   * than" followed by the date; a null query shows unknown type and NA.
   */
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    if (getAction() == 1) {
      sb.append("Delete ");
    }
    String objectType = this.compExecutionQuery != null ? this.compExecutionQuery.getObjectType() : "unknown type";
    String objectId = this.compExecutionQuery != null ? this.compExecutionQuery.getObjectId() : "NA";

    String from = this.fromTime > 0L ? DateUtil.formatDate(this.fromTime, DateUtil.dateFormat) : null;

    String to = this.toTime > 0L ? DateUtil.formatDate(this.toTime, DateUtil.dateFormat) : null;

    String time = "";
    if ((from != null) && (to != null))
      time = " from " + from + " - " + to;
    else if (from != null)
      time = " newer than " + from;
    else if (to != null) {
      time = " older than " + to;
    }
    sb.append(objectType + " " + objectId + time);
    return sb.toString();
  }

  /**
   * On failure the error is logged and null is returned.
   */
  @Override
  public Object clone()
  {
    ComputationExecutionMaintenanceRequest request = null;
    try {
      request = (ComputationExecutionMaintenanceRequest)super.clone();
    } catch (Exception e) {
      log.error("Failed to clone ComputationExecutionMaintenanceRequest", e);
    }
    return request;
  }

  public boolean returnByLock()
  {
    return this.lockInstruction == 1;
  }

  public boolean waitByLock() {
    return this.lockInstruction == 2;
  }

  public int getAction()
  {
    return this.action;
  }

  public void setAction(int action) {
    this.action = action;
  }

  public ComputationExecutionQuery getCompExecutionQuery() {
    return this.compExecutionQuery;
  }

  public void setCompExecutionQuery(ComputationExecutionQuery compExecutionQuery) {
    this.compExecutionQuery = compExecutionQuery;
  }

  public long getFromTime() {
    return this.fromTime;
  }

  public void setFromTime(long fromTime) {
    this.fromTime = fromTime;
  }

  public long getToTime() {
    return this.toTime;
  }

  public void setToTime(long toTime) {
    this.toTime = toTime;
  }

  public long getGracePeriod() {
    return this.gracePeriod;
  }

  public void setGracePeriod(long gracePeriod) {
    this.gracePeriod = gracePeriod;
  }

  public long getRoundTo() {
    return this.roundTo;
  }

  public void setRoundTo(long roundTo) {
    this.roundTo = roundTo;
  }

  public boolean isAggregate() {
    return this.aggregate;
  }

  public void setAggregate(boolean aggregate) {
    this.aggregate = aggregate;
  }

  public int getLockInstruction() {
    return this.lockInstruction;
  }

  public void setLockInstruction(int lockInstruction) {
    this.lockInstruction = lockInstruction;
  }
}
