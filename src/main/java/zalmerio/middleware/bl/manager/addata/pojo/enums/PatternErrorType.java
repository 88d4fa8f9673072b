package zalmerio.middleware.bl.manager.addata.pojo.enums;

/**
 * The Enum PatternErrorType.
 */
public enum PatternErrorType {
  /** The syntax error. */
  Syntax,
  /** The unfit error. */
  Unfit
}
