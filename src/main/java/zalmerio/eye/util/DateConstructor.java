/*
 * Builds a SimpleDateFormat pattern from sample text by replacing each date or time token with a
 * pattern symbol and copying the text between tokens as it is. getDateFormat splits the text into
 * tokens and hands each to datePattern(String, int), which tries the symbols in dateSymbols from a
 * start index until one parses the token, has a letter not yet used and passes validate. The
 * pattern builds up in the datePattern field across calls, so several strings from
 * datePattern(Set) extend one pattern. A token that matches no symbol clears the state and yields
 * an empty pattern.
 */
package zalmerio.eye.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateConstructor {
    private String datePattern = "";
    private String lastMatchedSymbols = "";
    private String lastMatchedLetters = "";
    /**
     * Used to spot a token that begins an h:m:s time, with an optional fraction of up to three
     * digits, so that matching for it starts at the time symbols.
     */
    private Pattern time = Pattern.compile("(\\d){1,2}:(\\d){1,2}:(\\d){1,2}([\\.:,](\\d){1,3})?.*?");

    /**
     * Order matters: index 6 starts at MM and index 7 at HH, and yyyy, dd and MM repeat at the end
     * so that searches starting at those indexes can still reach them.
     */
    public static String[] dateSymbols = {"G", "MMM", "EEE", "a",
            "yyyy", "dd", "MM", "HH", "mm", "ss", "SSS", "z", "Z",
            "yyyy", "dd", "MM"};

    static final int FIRST_TIME_TOKEN_INDEX = 7;

    static final int FIRST_MONTH_TOKEN_INDEX = 6;

    public DateConstructor() {
    }

    public String datePattern(String st, int begin) {

        // Finds the first run of signs, digits and letters, which is the token to convert; any
        // text before or after it is kept as prefix and suffix.
        Matcher m = Pattern.compile("[[\\+-]?\\da-zA-Z]+").matcher(st);

        Matcher mixed = Pattern.compile("([\\d].*[a-zA-Z])|([a-zA-Z].*[\\d])").matcher(st);

        if (mixed.find())
            return "";

        String s = "";
        String pref = "";
        String suffix = "";
        String firstCharAfterPrefix = "";
        String sub = "";

        if (m.find()) {
            s = m.group();
            pref = st.substring(0, st.indexOf(s));
            suffix = st.substring(st.indexOf(s) + s.length(), st.length());

            // The token without its last character, used below to reject a letter-only token for a
            // zone symbol when that shorter text also parses.
            if (s.length() > 1)
                sub = s.substring(0, s.length() - 1);

            SimpleDateFormat sdf = new SimpleDateFormat();

            for (int i = begin; i < DateConstructor.dateSymbols.length; i++) {

                String p = dateSymbols[i];
                sdf.applyPattern(p);
                try {

                    if (sdf.parse(s, new ParsePosition(0)) != null) {
                        if (Pattern.matches("[a-zA-Z]+", s) && p.toUpperCase().equals("Z")) {
                            if (sdf.parse(sub, new ParsePosition(0)) != null)
                                return "";
                        }
                        // Each field letter is used once per pattern, so when dd is already
                        // present the second dd near the end of the array is skipped.
                        if (datePattern.indexOf(p.substring(0, 1)) != -1)
                            continue;

                        // A token that is literally the symbol text, such as "MM", is not taken as
                        // a value for it.
                        if (dateSymbols[i].equals(s))
                            continue;

                        if (!validate(dateSymbols[i], st))
                            continue;
                        else {
                            lastMatchedLetters = dateSymbols[i];
                            return pref + dateSymbols[i] + suffix;
                        }

                    }


                } catch (Exception e) {
                    // Any parsing or number error rejects the whole token.
                    return "";
                }
            }
        }

        return "";
    }

    boolean validate(String p, String s) {

        boolean result;
        // Only text ending in a digit is range-checked; letter tokens pass, and a number that
        // Integer.parseInt rejects throws into the catch in datePattern.
        if (Pattern.compile(".*(\\d)+").matcher(s.trim()).matches()) {
            int vi = Integer.parseInt(s);
            if (p == "dd") {
                result = vi >= 1 && vi <= 31;
            } else if (p == "MM") {
                result = vi >= 1 && vi <= 12;
            } else if (p == "yyyy") {
                // Years must be 1970 or later and unsigned, so "2024" passes while "1969" or
                // "+2024" does not.
                result = vi >= 1970 && "+-".indexOf(s.substring(0, 1)) == -1;
            } else if (p == "SSS") {
                result = s.trim().length() < 4;
            } else if (p == "Z")
                result = s.length() == 5;
            else
                result = s.length() < 5;
        } else
            result = true;

        return result;
    }

    public String datePattern(Set set) {

        String result = "";

        for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {

            String s = (String) iterator.next();

            // Only the last string's result is returned, but it contains everything the earlier
            // strings added to the shared pattern.
            result = getDateFormat(s);

            if (result.equals(""))
                return result;
        }
        return result;
    }

    public String getDateFormat(String s) {

        // A double quote in the input while a pattern is in progress drops that pattern.
        if (!datePattern.equals("") && s.indexOf("\"") != -1) {
            datePattern = "";
            return datePattern;
        }

        // Tokens are letter runs, digit runs of up to four, or a sign followed by four digits.
        Pattern p1 = Pattern.compile("[a-zA-Z]+|(\\d){1,4}|([\\+-](\\d){4})");
        Matcher m = p1.matcher(s);
        int startIndex = 0;
        int lastEnd = 0;

        lastMatchedSymbols = "";

        while (m.find()) {
            startIndex = 0;
            String g = m.group();
            Matcher mt = time.matcher(s);
            // Matching starts at HH when this token begins the time text or when the last symbol
            // was HH, mm or ss, so a value such as 30 is read as minutes rather than a day.
            if ((mt.find() && mt.start() == m.start()) || (!lastMatchedSymbols.equals("") && "HHmmss".indexOf(lastMatchedLetters) != -1)) {
                startIndex = FIRST_TIME_TOKEN_INDEX;
            }
            // After a year the next number is tried as MM first, so in "2024-01" the token "01"
            // becomes MM.
            if ("yyyy".equals(lastMatchedLetters)) {
                startIndex = FIRST_MONTH_TOKEN_INDEX;
            }
            if (m.start() > 0) {
                String d = s.substring(lastEnd, m.start());
                datePattern = datePattern + d;
                lastMatchedSymbols = lastMatchedSymbols + s.substring(lastEnd, m.start());
            }
            String groupPattern = datePattern(g, startIndex);
            if (groupPattern.equals("")) {
                reset();
                return datePattern;
            } else {
                datePattern = datePattern + groupPattern;
                lastMatchedSymbols = lastMatchedSymbols + groupPattern;
                lastEnd = m.end();
            }
        }

        // Trailing text after the last token is kept verbatim.
        if (lastEnd < s.length()) {
            datePattern = datePattern + s.substring(lastEnd, s.length());
            lastMatchedSymbols = lastMatchedSymbols + s.substring(lastEnd, s.length());
        }
        return datePattern;
    }

    public boolean inDate() {
        return !datePattern.equals("");
    }

    public boolean hasDate() {
        return datePattern.indexOf("dd") != -1;
    }

    public boolean hasTime() {
        return datePattern.indexOf("HH") != -1;
    }

    public void reset() {
        datePattern = "";
        lastMatchedSymbols = "";
    }

    public void updateDatePattern(String p) {
        datePattern = datePattern.concat(p);
    }

    public String getDatePattern() {
        return datePattern;
    }

    public void setDatePattern(String string) {
        datePattern = string;
    }

    public String getLastMatchedSymbols() {
        return lastMatchedSymbols;
    }

    public void setLastMatchedSymbols(String string) {
        lastMatchedSymbols = string;
    }
}
