package zalmerio.middleware.bl.manager.addata.pojo.enums;

/**
 * The Enum LineReaderOptions.
 */
public enum LineReaderOptions {
  /** The auto. */
  AUTO, 
  /** The default linear file line reader. */
 DEFAULT_LINEAR_FILE_LINE_READER, 
 /**
  * Ordinals follow this order, so appending new options is the way to keep existing ordinals.
  */
 DYNAMIC_LINE_READER, FIXED_LINE_LENGTH, LINE_FIXED_SUFFIX, LINE_FIXED_PREFIX

}
