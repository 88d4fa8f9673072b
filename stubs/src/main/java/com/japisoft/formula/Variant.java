// Stand-in for com.japisoft.formula.Variant (JFormula), written from its callers in this tree.
package com.japisoft.formula;

import java.util.List;
import java.util.Map;

/**
 * One value of a formula: a number (held as a double), a string, a boolean, any other object
 * (a map or a list, for example) or nothing ({@link #EMPTY}).
 */
public class Variant {

	static final int EMPTY_KIND = 0;
	static final int DOUBLE_KIND = 1;
	static final int STRING_KIND = 2;
	static final int BOOLEAN_KIND = 3;
	static final int OBJECT_KIND = 4;

	/**
	 * No value; its object result is null.
	 */
	public static final Variant EMPTY = new Variant();

	private final int kind;
	private final double doubleValue;
	private final Object value;

	private Variant() {
		this.kind = EMPTY_KIND;
		this.doubleValue = 0;
		this.value = null;
	}

	public Variant(double value) {
		this.kind = DOUBLE_KIND;
		this.doubleValue = value;
		this.value = null;
	}

	public Variant(boolean value) {
		this.kind = BOOLEAN_KIND;
		this.doubleValue = 0;
		this.value = Boolean.valueOf(value);
	}

	public Variant(String value) {
		this.kind = value == null ? EMPTY_KIND : STRING_KIND;
		this.doubleValue = 0;
		this.value = value;
	}

	/**
	 * A Number becomes a double, a Boolean a boolean, a String a string, a Variant is copied, and
	 * null gives an empty value; anything else is held as it is.
	 */
	public Variant(Object value) {
		if (value instanceof Variant) {
			Variant v = (Variant) value;
			this.kind = v.kind;
			this.doubleValue = v.doubleValue;
			this.value = v.value;
		} else if (value instanceof Number) {
			this.kind = DOUBLE_KIND;
			this.doubleValue = ((Number) value).doubleValue();
			this.value = null;
		} else if (value instanceof Boolean) {
			this.kind = BOOLEAN_KIND;
			this.doubleValue = 0;
			this.value = value;
		} else if (value instanceof String) {
			this.kind = STRING_KIND;
			this.doubleValue = 0;
			this.value = value;
		} else if (value == null) {
			this.kind = EMPTY_KIND;
			this.doubleValue = 0;
			this.value = null;
		} else {
			this.kind = OBJECT_KIND;
			this.doubleValue = 0;
			this.value = value;
		}
	}

	public boolean isDouble() {
		return kind == DOUBLE_KIND;
	}

	public boolean isString() {
		return kind == STRING_KIND;
	}

	public boolean isBoolean() {
		return kind == BOOLEAN_KIND;
	}

	public boolean isEmpty() {
		return kind == EMPTY_KIND;
	}

	public boolean isList() {
		return kind == OBJECT_KIND && value instanceof List;
	}

	public boolean isMap() {
		return kind == OBJECT_KIND && value instanceof Map;
	}

	/**
	 * A string is parsed; a boolean gives 1 or 0. Anything else that has no number throws
	 * FunctionResolverException.
	 */
	public double getDoubleValue() {
		switch (kind) {
		case DOUBLE_KIND:
			return doubleValue;
		case BOOLEAN_KIND:
			return ((Boolean) value).booleanValue() ? 1 : 0;
		case STRING_KIND:
			try {
				return Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException e) {
				throw new FunctionResolverException("not a number: " + value);
			}
		default:
			throw new FunctionResolverException("not a number: " + toString());
		}
	}

	/**
	 * True for the boolean true, a number other than 0 and the string "true" (any case).
	 */
	public boolean getBooleanValue() {
		switch (kind) {
		case BOOLEAN_KIND:
			return ((Boolean) value).booleanValue();
		case DOUBLE_KIND:
			return doubleValue != 0;
		case STRING_KIND:
			return "true".equalsIgnoreCase(((String) value).trim());
		default:
			return false;
		}
	}

	public String getStringValue() {
		return toString();
	}

	/**
	 * The Java value: a Double, a String, a Boolean, the object held, or null when empty.
	 */
	public Object getObjectResult() {
		if (kind == DOUBLE_KIND) {
			return Double.valueOf(doubleValue);
		}
		return value;
	}

	public Object getObjectValue() {
		return getObjectResult();
	}

	/**
	 * Whether this value can be passed where the given Java type is declared.
	 */
	public boolean isOfType(Class type) {
		if (type == null || type == Object.class || type == Variant.class) {
			return true;
		}
		if (type == Double.class || type == double.class || Number.class.isAssignableFrom(type)) {
			return isDouble();
		}
		if (type == Boolean.class || type == boolean.class) {
			return isBoolean();
		}
		if (type == String.class) {
			return isString();
		}
		return value != null && type.isInstance(value);
	}

	int getKind() {
		return kind;
	}

	/**
	 * A whole number is written without a fraction (5, not 5.0); empty gives "".
	 */
	@Override
	public String toString() {
		switch (kind) {
		case DOUBLE_KIND:
			if (doubleValue == Math.rint(doubleValue) && !Double.isInfinite(doubleValue) && Math.abs(doubleValue) < 1e15) {
				return String.valueOf((long) doubleValue);
			}
			return String.valueOf(doubleValue);
		case EMPTY_KIND:
			return "";
		default:
			return String.valueOf(value);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Variant)) {
			return false;
		}
		Variant other = (Variant) obj;
		if (kind != other.kind) {
			return false;
		}
		if (kind == DOUBLE_KIND) {
			return Double.compare(doubleValue, other.doubleValue) == 0;
		}
		return value == null ? other.value == null : value.equals(other.value);
	}

	@Override
	public int hashCode() {
		if (kind == DOUBLE_KIND) {
			return Double.hashCode(doubleValue);
		}
		return kind * 31 + (value == null ? 0 : value.hashCode());
	}
}
