/*
 * Masks the text matched by one regex group in a row's column, replacing each match of that group
 * with the configured mask string and keeping the text around it. setRegexp compiles the pattern
 * and, when the expression contains an [XPLG_PARAM] placeholder, picks which group to mask.
 * transformDataPattern and maskString then walk the matches using that group number. The pattern,
 * column indexes and group number live in fields shared with the parent class, so setRegexp must
 * run before any masking.
 */
package zalmerio.eye.data.util.transformers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.DataPatternTransformerQuery;

public class MaskerDataTransformer extends RegExpDataTransformer {
  /**
   * Read once when the class loads, from the "logview.dataMasker" property, with a fixed string of
   * asterisks as the fallback.
   */
  public static final String MASKER = Configuration.getInstance().getPropertiesManager().getProperty("logview.dataMasker", "*******");

  public MaskerDataTransformer() {
    super(null, -1, -1);
  }

  public MaskerDataTransformer(String regexp, int colIndex, int refIndex) {
    super(regexp, colIndex, refIndex);
  }
  
  public Object[] transformDataPattern(Object[] data) {
    return transformDataPattern(data, null, null);
  }

  public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header, DataPatternTransformerQuery query) {
    if (p != null && data != null && colIndex >= 0) {
      // The source text comes from refIndex when it is set and from colIndex otherwise, but the
      // result is always written to colIndex; a non-String value leaves the row unchanged.
      Object key = data[refIndex == -1 ? colIndex : refIndex];
      if (key != null && key instanceof String) {
        String str = key.toString();
        StringBuffer sb = new StringBuffer();
        int start = -1;
        int end = 0;
        Matcher m = p.matcher(key.toString());
        // Example: with pattern pw=(\w+), group 1 and input "user pw=abc ok", the group spans 8 to
        // 11, so "user pw=" is copied, the mask is appended and the tail " ok" is added after the
        // loop. With groupNumber 0 the loop never runs and the whole string is copied.
        while (groupNumber > 0 && m.find()) {
          start = m.start(groupNumber);
          if (start > end) {
            sb.append(str.substring(Math.max(end, 0), start));
          }
          end = m.end(groupNumber);
          sb.append(MASKER);
        }
        if (end < str.length()) {
          sb.append(str.substring(end));
        }
        data[colIndex] = sb.toString();
      }
    } else if (data != null && data.length > colIndex) {
      // With no pattern configured, the target column is blanked.
      data[colIndex] = "";
    }
    return data;
  }

  public String maskString(String value) {
    StringBuffer sb = new StringBuffer();
    int start = -1;
    int end = 0;
    Matcher m = p.matcher(new String(value));
    while (groupNumber > 0 && m.find()) {
      start = m.start(groupNumber);
      if (start > end) {
        sb.append(value.substring(Math.max(end, 0), start));
      }
      end = m.end(groupNumber);
      sb.append(MASKER);
    }
    if (end < value.length()) {
      sb.append(value.substring(end));
    }
    return sb.toString();
  }

  public void setRegexp(String regexp) {
    this.regexp = regexp;
    if (regexp != null && regexp.length() > 0) {
      // An expression with no parentheses is wrapped so that group 1 covers the whole match.
      if (groupNumber > 0 && !regexp.matches(".*\\(.*\\).*")) {
        regexp = "(" + regexp + ")";
      }
      String re = regexp.replaceAll("(([\\\\\\+\\-\\!\\{\\}\\[\\]\\^\\\"\\~\\:])|(\\&\\&)|(\\|\\|))]", "\\\\$0");
      String startRegExp = "";

      int index = re.indexOf("[XPLG_PARAM");
      if (index != -1) {
        startRegExp = re.substring(0, index);
        // The masked group is the one the placeholder turns into, so its number is the count of
        // groups opened before it plus one.
        groupNumber = getNumberOfGroups(startRegExp) + 1;
      }

      // Backslashes are doubled because replaceAll reads a backslash in its replacement text as an
      // escape.
      String wildcardString = "(" +
          findWildcardString(re).
          replaceAll("\\\\", "\\\\$0") +
          ")";
      re = re.replaceAll("\\[XPLG_PARAM(\\((.*)\\))?\\]", wildcardString);

      // DOTALL lets '.' match across line breaks in multi-line values.
      p = Pattern.compile(re, Pattern.DOTALL);
    } else {
      // An empty or null expression clears the pattern, and transformDataPattern then blanks the
      // column.
      p = null;
    }
  }

  @Override
  public boolean isUseable(DataPatternTransformerQuery query) {
    // Masking runs only when the query asks for masked data.
    return query.isMaskData();
  }

}
