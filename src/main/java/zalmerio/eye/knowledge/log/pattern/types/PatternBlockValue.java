package zalmerio.eye.knowledge.log.pattern.types;

/**
 * Block field: text enclosed between an opening and a closing string (a PatternPair, for example
 * "[" and "]"). The enclosed parts are held as child nodes of the pattern node.
 */
public class PatternBlockValue extends PatternValue {

	protected String first;
	protected String second;

	@Override
	public String getType() {
		return PatternTypes.BLOCK_TYPE;
	}

	public String getFirst() {
		return first;
	}

	public void setFirst(final String first) {
		this.first = first;
	}

	public String getSecond() {
		return second;
	}

	public void setSecond(final String second) {
		this.second = second;
	}
}
