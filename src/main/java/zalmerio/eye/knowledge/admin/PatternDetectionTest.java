package zalmerio.eye.knowledge.admin;

/**
 * The pattern detection trial a log browser builder holds while a log is defined; the builder
 * only keeps and clears it, so it has no members of its own.
 */
public class PatternDetectionTest {
}
