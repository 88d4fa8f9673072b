package zalmerio.middleware.bl.manager.addata.pojo.enums;

/**
 * The Enum TimeUnitType.
 */
public enum TimeUnitType {

  /** The last. */
  last,

  /** The previous. */
  previous
}
