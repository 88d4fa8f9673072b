package zalmerio.middleware.bl.manager.addata.pojo.enums;

/**
 * The Enum FileLogRotationPolicy.
 */
public enum FileLogRotationPolicy {
  /** Define the policy only by the file name - i.e. ignore the created date of the first log in the file */
  DEFAULT,
  /** use this option when the log file is cyclic. i.e. the log is being cut during day xxx and then new files start being appended from time yyy */
  CYCLIC,
  /** use this option when a new file, dated by the creation date of the first file, appends to the existing ones. For example logs are dated each day - files are renamed but yet the id of the file are the same. */
  NEW_APPENDING,
  /** Used for static logs, built once and rarely updated. Multiple entities with this option will be aggregated together */
  STATIC
}
