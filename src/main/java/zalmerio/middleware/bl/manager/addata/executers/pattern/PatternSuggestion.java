package zalmerio.middleware.bl.manager.addata.executers.pattern;

/**
 * Pattern recognition suggestion view object: the suggested pattern, how well it matched the
 * sample (the accuracy level of the recognition) and the name of the log type it comes from.
 */
public class PatternSuggestion {

	protected String pattern;
	protected double match;
	protected String name;

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public double getMatch() {
		return match;
	}

	public void setMatch(double match) {
		this.match = match;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
