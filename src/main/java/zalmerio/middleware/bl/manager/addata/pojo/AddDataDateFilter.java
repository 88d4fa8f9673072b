package zalmerio.middleware.bl.manager.addata.pojo;

import zalmerio.middleware.bl.manager.addata.pojo.enums.TimeUnitType;
import zalmerio.middleware.bl.manager.addata.pojo.enums.TimeUnits;

/**
 * The Class AddDataDateFilter.
 */
public class AddDataDateFilter {

  /** The time unit type. */
  protected TimeUnitType timeUnitType = TimeUnitType.last;

  /** The time unit. */
  protected TimeUnits timeUnit = TimeUnits.days;

  /** The time range. */
  protected long timeRange = -1;

  /**
   * Gets the time unit.
   *
   * @return the time unit
   */
  public TimeUnits getTimeUnit() {
    // Defaults to days; only the field initializer sets it, so a null passed to the setter is
    // returned as is.
    return timeUnit;
  }

  /**
   * Sets the time unit.
   *
   * @param timeUnit the new time unit
   */
  public void setTimeUnit(TimeUnits timeUnit) {
    this.timeUnit = timeUnit;
  }

  /**
   * Gets the time unit type.
   *
   * @return the time unit type
   */
  public TimeUnitType getTimeUnitType() {
    return timeUnitType;
  }

  /**
   * Sets the time unit type.
   *
   * @param timeUnitType the new time unit type
   */
  public void setTimeUnitType(TimeUnitType timeUnitType) {
    this.timeUnitType = timeUnitType;
  }

  /**
   * Gets the time range.
   *
   * @return the time range
   */
  public long getTimeRange() {
    // A value of -1 means no range has been set; the field starts at -1 and nothing here replaces
    // it until a caller does.
    return timeRange;
  }

  /**
   * Sets the time range.
   *
   * @param timeRange the new time range
   */
  public void setTimeRange(long timeRange) {
    this.timeRange = timeRange;
  }

}
