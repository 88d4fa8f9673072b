/*
 * Transform targets, each with a display string and a reverse lookup from that string back to the
 * constant.
 */
package zalmerio.eye.search.computation.function.transform;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public enum TransformTo {

	TABLE("to table"),
	TRANSACTION("to transaction"),
	RECORD("to record");

	private final String value;

	/**
	 * Keyed by display strings such as "to table", not by constant names.
	 */
	private static final Map<String, TransformTo> inverseMap = new HashMap<>();

	static {
		for (TransformTo transformTo : TransformTo.values()) {
			inverseMap.put(transformTo.value, transformTo);
		}
	}

	TransformTo(String value) {
		this.value = value;

	}

	public static TransformTo getTransformTo(String value) {
		// Unknown or null strings fall back to TABLE. For example, "TABLE" maps to TABLE only
		// through this default.
		return inverseMap.getOrDefault(value, getDefault());
	}

	public String getValue() {
		return value;
	}

	public static TransformTo getDefault() {
		return TABLE;
	}

	public static String delimitedNamesForRegex() {
		// Joins constant names, not display values, giving "TABLE|TRANSACTION|RECORD".
		return Arrays.stream(TransformTo.values()).map(TransformTo::name).collect(Collectors.joining("|"));
	}
}
