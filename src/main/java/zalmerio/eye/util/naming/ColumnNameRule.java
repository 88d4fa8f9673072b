/*
 * Matches a formatted column value against one pattern and yields a log name for it. A rule is
 * built either from a wildcard string, with regex special characters escaped and * or ? widened,
 * or from a raw regular expression. On a match getMatchedLogName returns the fixed logName, or
 * text taken from the match when there is none. No pattern or no match returns null, so callers
 * can try the next rule.
 */
package zalmerio.eye.util.naming;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Represent rule for column name pattern
 */
public class ColumnNameRule {
    public static final String COLUMN_NAME_RULE_TAG = "ColumnNameRule";
    public static final String RULE_ATT = "rule";
    public static final String LOG_NAME_ATT = "logName";

    protected String rule;
    protected String logName;

    /**
     * Stays null for a null or empty rule, or when compiling the escaped form fails, and then
     * nothing matches.
     */
    protected Pattern rulePattern;
    protected final static Logger log = Logger.getLogger(ColumnNameRule.class);


    public ColumnNameRule(String rule, String logName) {
        setRule(rule);
        this.logName = logName;
    }

    public ColumnNameRule(String rule) {
        setRule(rule, false);
    }

    public String getMatchedLogName(String value) {
        if (rulePattern != null) {
            Matcher m = rulePattern.matcher(value);
            // find() accepts the pattern anywhere in the value, not only as a whole-string match.
            if (m != null && m.find()) {
                if (logName == null) {
                    // Without a fixed logName the name comes from the match: group 1 if the
                    // pattern has one that took part, else the whole match; patterns containing
                    // the [XPLG_PARAM marker use the group index that
                    // ZalmerioUtil.getRegexpWrapper reports instead.
                    if (rulePattern.pattern().indexOf(
                            "[XPLG_PARAM")
                            == -1) {
                        if (m.groupCount() >= 1 && m.group(1) != null) {
                            return m.group(1);
                        } else {
                            return m.group(0);
                        }
                    } else {
                        ZalmerioUtil.RegexpWrapper rw = ZalmerioUtil.getRegexpWrapper(
                                rulePattern.pattern());
                        return m.group(rw.group);
                    }

                } else {
                    return logName;
                }
            }
        }
        return null;
    }

    /**
     * The rule attribute goes through setRule with escaping, so configured rules are always
     * treated as wildcards.
     */
    public void setConiguration(Element elem) {
        setRule(XMLUtil.getAttribute(elem, RULE_ATT, null));
        setLogName(XMLUtil.getAttribute(elem, LOG_NAME_ATT, null));
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(COLUMN_NAME_RULE_TAG);
        if (getRule() != null) elem.setAttribute(RULE_ATT, getRule());
        if (getLogName() != null) elem.setAttribute(LOG_NAME_ATT, getLogName());
        return elem;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        setRule(rule, true);
    }

    /**
     * With useEscps, backslash, + - ! ( ) { } [ ] ^ and . are escaped, then * becomes .* and ?
     * becomes .?, so err*.log compiles to err.*\.log; the raw branch has no catch, so a bad
     * expression throws from Pattern.compile.
     */
    public void setRule(String rule, boolean useEscps) {
        this.rule = rule;
        if (rule != null && rule.length() > 0) {
            if (!useEscps) {
                rulePattern = Pattern.compile(rule);
            } else {
                try {
                    // escape regex special characters
                    String p = rule.
                            replaceAll("([\\\\\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\.])", "\\\\$0");
                    // wildcards
                    p = p
                            .replaceAll("[\\*\\?]", ".$0");
                    rulePattern = Pattern.compile(p);
                } catch (Exception e) {
                    log.error("Failed to parse column name rule " + rule, e);
                }
            }
        }
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }


}
