/*
 * Input filter that tests data text against one or more regular expressions. init accepts up to
 * three options: patterns joined by "#_#" (a "^^" prefix marks a negative pattern), a matchAll
 * flag, and integer Pattern flags. It compiles every pattern and only then sets initiliazed. Until
 * that happens, isInputValid returns false without testing anything. A bad flag or a pattern that
 * fails to compile aborts init with an EnrichmentException and leaves the function uninitialized.
 */
package zalmerio.eye.data.enrichment.function;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.data.enrichment.EnrichmentException;
import zalmerio.eye.util.ZalmerioUtil;

public class InputEnrichmentRegexpFunction extends InputEnrichmentFunction {
    protected boolean matchAll = false;
    /**
     * Defaults to DOTALL. A negative value compiles the patterns with no flags at all.
     */
    protected int flag = Pattern.DOTALL;
    protected RegexpPattern[] patterns;
    protected boolean initiliazed = false;

    public static class RegexpPattern {
        String regexp;
        Pattern pattern;
        boolean negative;
    }

    @Override
    public void init(String[] options) throws Exception {
        super.init(options);
        // One to three options are accepted.
        if (options == null || options.length <= 0 || options.length >= 4) {
            throw new IllegalArgumentException("Invalid number of arguments for audity regex function input");
        }
        String patternsStr = options[0];
        String[] regexps = ZalmerioUtil.split(patternsStr, "#_#");
        patterns = new RegexpPattern[regexps.length];
        for (int i = 0 ; i < regexps.length ; i++) {
            patterns[i] = new RegexpPattern();
            String regex = regexps[i];
            // a "^^" prefix marks a negative pattern
            if (regex.startsWith("^^")){
                regex = regex.substring(2);
                patterns[i].negative = true;
            }
            patterns[i].regexp = regex;
        }
        if (options.length > 1) {
            // Only "true", ignoring case and surrounding spaces, enables whole-text matching; any
            // other value, including null, sets it to false.
            matchAll = options[1] != null && options[1].trim().equalsIgnoreCase("true");
        }
        if (options.length > 2) {
            try {
                // The parsed number replaces DOTALL rather than adding to it. For example, 2
                // (CASE_INSENSITIVE) drops DOTALL unless 34 is given instead.
                flag = Integer.parseInt(options[2].trim());
            } catch (Exception e1) {
                throw new EnrichmentException("Failed to init audity regexp pattern flag " + options[2], e1);
            }
        }
        for ( RegexpPattern regPattern : patterns ) {
            try {
                regPattern.pattern = (flag >= 0) ? Pattern.compile(regPattern.regexp, flag) : Pattern.compile(regPattern.regexp);
            } catch (Exception e1) {
                throw new EnrichmentException("Failed to parse audity regexp input pattern " + regPattern.regexp, e1);
            }
        }
        initiliazed = true;
    }

    @Override
    public boolean isInputValid(Object data) {

        if (data == null) {
            return false;
        }
        // Logs only when enrichment logging is enabled, then falls through to return false.
        if (!this.initiliazed) {
            EnrichmentFunctionUtil.log("Failed to check input regex pattern, function wasn't initialized");

        } else {
            // Patterns are tried in order; the first match returns true unless its pattern is
            // negative, in which case it returns false; reaching an unmatched negative pattern returns true.
            for (RegexpPattern regexpPattern : patterns) {
                if((regexpPattern != null) && (regexpPattern.pattern != null)) {
                    Matcher match = regexpPattern.pattern.matcher(data.toString());
                    // matches() requires the whole text to match, while find() accepts any
                    // substring. Example in find mode with ["^^debug","error"]: "debug error"
                    // gives false, and "info" gives true without "error" ever being tried.
                    if (matchAll) {
                        if (match.matches()) {
                            return !regexpPattern.negative;
                        }
                        if (regexpPattern.negative) {
                            return true;
                        }
                    } else  { // find one
                        if (match.find()) {
                            return !regexpPattern.negative;
                        }
                        if (regexpPattern.negative) {
                            return true;
                        }
                    }
                }
            }
        }
        // Reached when no positive pattern matched and no negative pattern was reached, or when
        // init has not completed.
        return false;
    }
}
