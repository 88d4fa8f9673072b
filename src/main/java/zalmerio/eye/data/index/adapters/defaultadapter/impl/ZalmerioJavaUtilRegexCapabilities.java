/*
 * Compiles regex patterns through Lucene's java.util.regex capabilities and also keeps the leading
 * run of word characters from the last pattern that starts with one; prefix() returns it.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.sandbox.queries.regex.JavaUtilRegexCapabilities;
import org.apache.lucene.sandbox.queries.regex.RegexCapabilities;

public class ZalmerioJavaUtilRegexCapabilities extends JavaUtilRegexCapabilities {

    String prefix = "";
    
    public ZalmerioJavaUtilRegexCapabilities() {
        super();
    }
    
    public ZalmerioJavaUtilRegexCapabilities(int flags) {
        super(flags);
    }
    
    @Override
    public RegexCapabilities.RegexMatcher compile(String pattern) {
        RegexCapabilities.RegexMatcher regexMatcher = super.compile(pattern);
        Pattern p = Pattern.compile("\\w+");
        Matcher m = p.matcher(pattern);
        // Only a match at position 0 counts: "error.*" sets the prefix to "error", while ".*error"
        // leaves the previous prefix in place.
        if (m.find() && m.start() == 0) {
            String g = m.group();
            if (g != null && g.length() > 0) {
                this.prefix = g;
            }
        }
        return regexMatcher;
    }

    public String prefix() {
        return prefix;
    }
}
