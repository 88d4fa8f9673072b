/*
 * Pairs a pattern string with an optional PatternNode; the one-argument constructor leaves the
 * node null, and both fields stay mutable through setters.
 */
package zalmerio.eye.knowledge.log.pattern;

public class PatternWrapper {

    protected String pattern;
    protected PatternNode node;

    public PatternWrapper(final String pattern) {
        this(pattern, null);
    }

    public PatternWrapper(final String pattern, final PatternNode node) {
        super();
        this.pattern = pattern;
        this.node = node;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(final String pattern) {
        this.pattern = pattern;
    }

    public PatternNode getNode() {
        return node;
    }

    public void setNode(final PatternNode node) {
        this.node = node;
    }
}
