/*
 * Empty class with no fields or methods.
 */
package zalmerio.eye.knowledge.log.pattern.types;

public class PatternDetectionResult {
}
