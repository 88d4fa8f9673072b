package zalmerio.middleware.bl.manager.addata.pojo.enums;

/**
 * The Enum TimeUnits.
 */
public enum TimeUnits {
  /** The minutes. */
  minutes,
  /** The hours. */
  hours,
  /** The days. */
  days,
  /** The weeks. */
  weeks,
  /** The months. */
  months,
  /** The years. */
  years;

}
