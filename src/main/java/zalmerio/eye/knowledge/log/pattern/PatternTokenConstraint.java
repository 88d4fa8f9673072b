/*
 * A token constraint that accepts a token only when its whole text matches a regular expression
 * read from the pattern attribute of an XML element.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.util.regex.Pattern;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class PatternTokenConstraint extends DateTokenConstraint {
    public static final String PATTERN_ATT = "pattern";

    public static String PATTERN_TYPE = "pattern";

    protected String pattern;

    public boolean tokenAccepted(DateTokenWrapper dateTokenWrapper) {
        String token = dateTokenWrapper.getToken();
        // Pattern.matches compiles the expression on each call and requires the entire token to
        // match, not just a substring.
        return Pattern.matches(this.pattern, token);
    }

    public String getType() {
        return PATTERN_TYPE;
    }

    public void setConfiguration(Element elem) {
        setPattern(XMLUtil.getAttribute(elem, PATTERN_ATT, null));
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
