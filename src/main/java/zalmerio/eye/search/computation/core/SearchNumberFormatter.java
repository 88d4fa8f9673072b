/*
 * Wraps a Number with an optional format pattern. The numeric accessors delegate to the wrapped
 * value and return zero when it is null, and JSON serialization emits the raw number. toString
 * renders the number through String.format when a pattern is set. Equality and hashing follow the
 * rendered text rather than the numeric value.
 */
package zalmerio.eye.search.computation.core;

import com.fasterxml.jackson.annotation.JsonValue;

public class SearchNumberFormatter extends Number {
  private static final long serialVersionUID = -2205575962676618437L;

  protected String formatStr = null;

  protected Number number = null;

  public SearchNumberFormatter() {
  }

  public SearchNumberFormatter(String formatStr, Number number) {
    super();
    this.formatStr = formatStr;
    this.number = number;
  }

  @JsonValue
  public Number getProcessedNumber() {
    return number;
  }

  @Override
  public int intValue() {
    return number == null ? 0 : this.number.intValue();
  }

  @Override
  public long longValue() {
    return number == null ? 0 : this.number.longValue();
  }

  @Override
  public float floatValue() {
    return number == null ? 0 : this.number.floatValue();
  }

  @Override
  public double doubleValue() {
    return number == null ? 0 : this.number.doubleValue();
  }

  @Override
  public int hashCode() {
    // With no number the identity hash is used; otherwise the hash is taken from the rendered
    // text, so it agrees with equals.
    return (number == null) ? super.hashCode() : this.toString().hashCode();
  }

  /**
   * Equality compares rendered text, so two instances with different numbers but the same
   * formatted output are equal, and hashCode follows the rendered text as well.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof SearchNumberFormatter))
      return false;
    return this.toString().equals(obj == null ? "" : obj.toString());
  }

  @Override
  public String toString() {
    // Example: pattern "%.2f" with 3.14159 renders "3.14"; with no pattern the number's own
    // toString is used.
    if ((formatStr != null) && (number != null))
      return String.format(formatStr, number);
    if (number != null)
      return this.number.toString();
    return super.toString();
  }
}
