/*
 * Holds only a list of pattern field views: the same list property PatternsView has, without an
 * error text.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern;

import java.util.List;

public class PatternsViewUpdater {

	protected List<PatternFieldsView> patterns;

	public List<PatternFieldsView> getPatterns() {
		return patterns;
	}

	public void setPatterns(List<PatternFieldsView> patterns) {
		this.patterns = patterns;
	}

}
