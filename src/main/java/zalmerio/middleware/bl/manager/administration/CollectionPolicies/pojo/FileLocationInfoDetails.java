/*
 * Describes a file location and an age threshold made of a value and a unit, which defaults to 12
 * Months. A per-instance map gives each unit name an integer code. The two getOlderThenTypeValue
 * overloads convert between a name and its code.
 */
package zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FileLocationInfoDetails {

	/**
	 * Unit names, used both as olderThenType values and as the map keys.
	 */
	public static final String DAYS = "Days";
	public static final String WEEKS = "Weeks";
	public static final String MONTHS = "Months";
	public static final String YEARS = "Years";

	protected String path;

	protected Integer olderThenVal = 12;
	protected String olderThenType = MONTHS;

	@JsonIgnore
	protected Map<String, Integer> olderThenTypeMapValues = new HashMap<String, Integer>();

	public FileLocationInfoDetails() {
		olderThenTypeMapValues.put(DAYS, 5);
		olderThenTypeMapValues.put(WEEKS, 6);
		olderThenTypeMapValues.put(MONTHS, 7);
		olderThenTypeMapValues.put(YEARS, 8);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Integer getOlderThenVal() {
		return olderThenVal;
	}

	public void setOlderThenVal(Integer olderThenVal) {
		this.olderThenVal = olderThenVal;
	}

	public String getOlderThenType() {
		return olderThenType;
	}

	public void setOlderThenType(String olderThenType) {
		this.olderThenType = olderThenType;
	}

	public Map<String, Integer> getOlderThenTypeMapValues() {
		return olderThenTypeMapValues;
	}

	public void setOlderThenTypeMapValues(Map<String, Integer> olderThenTypeMapValues) {
		this.olderThenTypeMapValues = olderThenTypeMapValues;
	}

	/**
	 * Looks up a unit's code: "Weeks" gives 6, and an unknown name or null gives null.
	 */
	public Integer getOlderThenTypeValue(String key) {
		return olderThenTypeMapValues.get(key);
	}

	/**
	 * Reverse lookup that scans the keys: 7 gives "Months", while 9 matches nothing and returns
	 * "". In the default map no two units share a code, so the first match found is the only one.
	 */
	public String getOlderThenTypeValue(int value) {
		Set<String> keys = olderThenTypeMapValues.keySet();
		if (keys != null) {
			for (String key : keys) {
				if (olderThenTypeMapValues.get(key) == value)
					return key;
			}
		}
		return "";
	}

}
