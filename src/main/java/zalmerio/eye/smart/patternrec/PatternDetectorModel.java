package zalmerio.eye.smart.patternrec;

/**
 * A pattern detector turning a set of records into their log patterns.
 */
public interface PatternDetectorModel {
  /**
   * Finds patterns for a single record
   * @param input all records as a list, in which one is to be found patterns
   * @return pattern(s) for the given record
   */
  public PatternOutput process(PatternInput input);
}
