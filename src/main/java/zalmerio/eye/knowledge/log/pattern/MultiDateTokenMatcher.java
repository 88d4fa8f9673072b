package zalmerio.eye.knowledge.log.pattern;

import java.util.HashSet;

/**
 * A date token matcher for one token that holds several date parts at once, such as "yyyyMMdd"
 * for "20150415". Besides the combined pattern it carries the patterns of the parts it stands for
 * (for example "yyyy", "MM" and "dd"), which the pattern tree node built from it records.
 */
public class MultiDateTokenMatcher extends DateTokenMatcher {

	protected HashSet<String> values;

	public MultiDateTokenMatcher(){
	}

	public MultiDateTokenMatcher(String type, String value, String group, HashSet<String> values){
		super(type, value, group);
		this.values = values;
	}

	public HashSet<String> getValues() {
		return values;
	}

	public void setValues(HashSet<String> values) {
		this.values = values;
	}
}
