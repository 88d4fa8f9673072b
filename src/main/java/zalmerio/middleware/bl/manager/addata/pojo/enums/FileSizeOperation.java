package zalmerio.middleware.bl.manager.addata.pojo.enums;

/**
 * The Enum FileSizeOperation.
 */
public enum FileSizeOperation {
  /** The equals. */
  EQUALS, 
 /**
  * Listing order gives each constant's ordinal, so inserting or reordering changes ordinals.
  */
 SMALLER_THAN, SMALLER_THAN_OR_EQUALS, GREATER_THAN, GREATER_THAN_OR_EQUALS, BETWEEN, NOT_EQUALS

}
