package zalmerio.middleware.bl.manager.addata.pojo.enums;

/**
 * The Enum SortFileLogsBy.
 */
public enum SortFileLogsBy {
  /** The last update. */
  LAST_UPDATE_TIME,
  /** By the file name. */
  FILE_NAME
}
