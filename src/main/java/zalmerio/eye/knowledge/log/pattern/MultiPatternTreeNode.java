/*
 * Extends PatternTreeNode with a settable set of pattern strings. Each constructor only passes its
 * arguments to the matching superclass constructor, so the set stays null until setPatterns stores
 * one, and getPatterns returns that same set.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.util.HashSet;

public class MultiPatternTreeNode extends PatternTreeNode {

	protected HashSet<String> patterns ;
	
	public MultiPatternTreeNode(String pattern, String patternType, String tokenValue,
			 int startPosition, int endPosition, int level) {
		super(pattern, patternType, tokenValue, startPosition, endPosition, level);
	}
	
	public MultiPatternTreeNode(String pattern, String patternType, String tokenValue) {
		super(pattern, patternType, tokenValue);
	}
	
	public MultiPatternTreeNode(String pattern, String tokenValue) {
		super(pattern, tokenValue);
	}

	public HashSet<String> getPatterns() {
		return patterns;
	}

	public void setPatterns(HashSet<String> patterns) {
		this.patterns = patterns;
	}
}
