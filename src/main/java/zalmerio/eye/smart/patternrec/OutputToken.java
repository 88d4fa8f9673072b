package zalmerio.eye.smart.patternrec;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.util.DateConstructor;
import zalmerio.eye.util.StringUtil;

/**
 * Class OutputToken is a container for one basic template token,
 * symbolized by a regular expression. Additionally, OutputToken has
 * numerical properties concerning the template token.
 */
public class OutputToken {

    // the regular expression matched by the OuputToken
    private String regExp;

    // a set of values matched by the regular expression
    private Set values;

    // an originally given number showing the relative position of the
    // OutputToken within the inputString
    private int tokenNumber;

    // the number of values read up till now (the number of tokens to
    // which the OutputToken was applied)
    private int valuesRead;


    // the number of values matching the regular expression
    private int hits;

    // lines matching the template (not used)
    private String matchingLines;

    // the overall delimiter around the OutputToken given to the
    // Constructor
    private String delimiter;

    // the number of times when the delimiter (as String)
    // is repeated consecutively
    private int delOccurences;

    // If delimiterToken is set to true, an except from the following
    // rules:
    //
    // IF the token is not matching already existing rules OR the token
    // is only 1 char long,
    // THEN the token's value is turned into a new rule.

    private boolean delimiterToken = false;

    private boolean prefixToken = false;

    private String dateString = "";

    /**
     * This leaves values, regExp and delimiter null. mergeOutputTokens sets them right after
     * construction.
     */
    OutputToken() {
    }


    /**
     * Standard constructor of class OutputToken with
     * parameter values for regular expression, tokenNumber
     * and delimiter string. Furthermore, the counter attributes
     * hits, delOccurences and valuesRead are initialized with value 1
     */
    public OutputToken(String s, String regExp, int n, String d) {
        // A new token starts with its first value already counted, so valuesRead and hits begin at
        // 1.
        values = new HashSet();
        values.add(s);
        this.regExp = regExp;
        tokenNumber = n;
        valuesRead = 1;
        hits = 1;
        delimiter = d;
        delOccurences = 1;
    }


    /**
     * This method checks, if the regular expressions of two OutputTokens
     * ot1 and ot2 can be unified. True is returned if both are general
     * word expressions, if they are equal, or if both tokens carry the
     * same non-empty date string; otherwise false is returned.
     */
    static boolean compareRegExp(OutputToken ot1, OutputToken ot2) {
        String regExp1 = ot1.getRegExp();
        String regExp2 = ot2.getRegExp();

        //for all pattern, that are less restrictive than "\\w+", e.g.
        // "[\\w\\+.-]+", getCommonRegExp() must be inserted, in order to
        // build one big match, if possible
        Pattern generalMatch = Pattern.compile("[\\\\w\\+[\\+\\\\.\\|"
            + "[\\s&&[^\\t]]:,_@!/-]]+");
        Matcher m1 = generalMatch.matcher(regExp1);
        Matcher m2 = generalMatch.matcher(regExp2);

        boolean b1 = m1.matches() || Pattern.matches("(\\\\d)*", regExp1);
        boolean b2 = m2.matches() || Pattern.matches("(\\\\d)*", regExp2);
        // if both regular expressions match words then they are unified
        // and stored under the token number of the first token
        return ((m1.matches() && m2.matches())
            || (regExp1.compareTo(regExp2) == 0)
            || (!((ot1.getDateString().trim()).equals("")) && (ot1.getDateString().equals(ot2.getDateString()))));
    }


    /**
     * This method returns the common regular expression of the two
     * expressions re1 and re2. If one of the given parameters is equal to
     * the pattern "\\w+", then that parameter is returned. Otherwise,
     * re1 is returned if it contains the substring "\\w+", else re2.
     */
    static String getCommonRegExp(String re1, String re2) {
        String result;

        if (re1.equals(re2)) {
	    result = re1;
	} else {
	    // An exact "\\w+" wins over any expression that merely contains it. Only if neither is
	    // exact is the one containing "\\w+" chosen, with re1 checked first.
	    if (re1.equals("\\w+")) {
		result = re1;
	    } else {
		if (re2.equals("\\w+")) {
		    result = re2;
		} else {
		    if (re1.indexOf("\\w+") != -1) {
			result = re1;
		    } else {
			result = re2;
		    }
		}
	    }
	}
        return result;
    }


    /**
     * This method merges the two OutputToken objects ot1 and ot2 to a new
     * OutputToken object. If the regular expressions of both OutputToken
     * are indistinguishable, a common RegExp re of ot1 and ot2 is used for
     * the merged OutputToken; otherwise the pattern "!noMatch!" is used as
     * regular expression. The new values set of the merged OutputToken is
     * created as union of ot1.values and ot2.values. Furthermore, all
     * numeric values valuesRead, hits and delOccurences are set up
     * correspondingly, as well as the delimiter token and prefix token
     * properties.
     */
    public static OutputToken mergeOutputTokens(OutputToken ot1,
        OutputToken ot2) {
        OutputToken result = new OutputToken();
        Set v = new HashSet();
        String re = "!noMatch!";
        String regExp1 = ot1.getRegExp();
        String regExp2 = ot2.getRegExp();

        // When the expressions cannot be unified, the result keeps an empty value set, zero
        // counters, tokenNumber 0, no date string and the regExp "!noMatch!".
        if (compareRegExp(ot1, ot2)) {
            re = getCommonRegExp(regExp1, regExp2);
            v.addAll(ot1.values);   // v keeps the old values
            v.addAll(ot2.values);   // plus new values

            // The merged token keeps ot1's position, so argument order matters.
            result.tokenNumber = ot1.tokenNumber;
            result.valuesRead = ot1.valuesRead + ot2.valuesRead;
            result.hits = ot1.hits + ot2.hits;
            result.setDelimiterToken(ot1.isDelimiterToken()
                || ot2.isDelimiterToken());

            result.setPrefixToken(ot1.isPrefixToken()
                || ot2.isPrefixToken());

            result.setDateString(ot1.getDateString());
        }
        result.regExp = re;
        result.values = v;
        // This is applied in both branches. The smaller repetition count wins, for example 3 and 1
        // give 1.
        result.delOccurences = Math.min(ot1.delOccurences, ot2.delOccurences);
        result.delimiter = ot1.delimiter;
        return result;
    }

    /**
     * Returns true if the string representations of the values of both
     * OutputTokens ot1 and ot2 contain the character sequence "\t",
     * otherwise false is returned
     */
    public static boolean tabMismatch(OutputToken ot1, OutputToken ot2) {
        // indexOf yields -1 when absent, so each factor is 0 or positive and the product is
        // positive only if both value lists contain the text. "\\t" is a backslash followed by
        // 't', not a tab character.
        return (("" + ot1.values).indexOf("\\t") + 1)
            * (("" + ot2.values).indexOf("\\t") + 1) > 0;
    }


    /**
     * Returns the string built from the delimiter and either the list of
     * values or the regExp.
     */
    public String toString() {
        String del = (delimiter.compareTo("\t") == 0) ? "{tab}" : delimiter;
        String singleDel = del;
        String result;

        for (int i = 1; i < delOccurences; i++) {
            del = del.concat(singleDel);
        }
        // Unlike translatePattern, the delimiter is shown only when it repeats more than once.
        String d = (delOccurences > 1) ? del : "";
        result = d + ((listOfValues() != "")
            ? listOfValues()
            : regExp) + " ";
        return result;
    }


    /**
     * This method returns a String value of the values of an OutputToken
     * if the regular expression of that OutputToken matches words and
     * the set values of the OutputToken is not too large (at most five
     * values, each with a maximum size of 20 and not a single punctuation
     * character), separated by ";". In case, that the values do not match
     * those criteria, then an empty String is returned.
     */
    String listOfValues() {
        // This tests the regExp text for a literal "\w+", not the values.
        Pattern p = Pattern.compile(".*(\\\\w\\+)+.*");
        Pattern punct = Pattern.compile("\\p{Punct}");
        // this is the String that will be eventually returned
        String listOfValues = "";

        // No values, or more than five, always give the empty string.
        if ((getValues().size() <= 5) && (getValues().size() > 0)) {
            Matcher m = p.matcher(getRegExp());

            if (m.matches()) {
                int i = 0;
                Iterator itSet = getValues().iterator();

                while (itSet.hasNext()) {
                    if (i > 0) {
                        listOfValues = listOfValues.concat(";");
                    }
                    String nextValue = (String) itSet.next();

                    if ((nextValue.length() > 20)
                            || punct.matcher(nextValue).matches()) {
                        // One value longer than 20 characters, or made of a single punctuation
                        // character, discards the whole list, including values already joined.
                        listOfValues = "";
                        break;
                    }
                    listOfValues = listOfValues.concat(nextValue);
                    i++;
                }
            }
        }
        return (listOfValues);
    } // end of listOfValues()


    /**
     * This method translates the regular expression and the values of
     * the token into a pattern consisting of original text elements
     * (that were in input strings), and placeholders for generic tokens.
     * The delimiter, repeated delOccurences times, is put in front of the
     * translated pattern.<br>
     * Translation rules:
     * delimiter token              "{string}"
     * word                         priority pattern, the single value, or "{string}"
     * IP                           "{string}"
     * number                       "{number}"
     * special character            as it is
     * otherwise                    "{string}"
     */
    public TranslatedPattern
        translatePattern(int numberOfMatchingLines) {

        new DateConstructor();
        String result = "";
        String type = "";

        Pattern w = Pattern.compile("(\\')?(\\\\(w)\\+)+(\\')?");
        Pattern word = Pattern.compile(".*(\\\\w\\+)+.*");
        Pattern d = Pattern.compile("(\\\\d(\\+)?)+");
        Pattern number = Pattern.compile(".*\\\\d(\\+)*.*");
        Pattern sChar = Pattern.compile("[\\[\\]\\\\.\\|\\t:,<>@!=/-]+");
        Pattern ip = Pattern.compile("(\\\\d){1,3}(\\.(\\\\d){1,3}){3,}");

        Matcher wMatcher = w.matcher(regExp);
        Matcher wordMatcher = word.matcher(regExp);
        Matcher dMatcher = d.matcher(regExp);
        Matcher numberMatcher = number.matcher(regExp);
        Matcher sCharMatcher = sChar.matcher(regExp);
        Matcher ipMatcher = ip.matcher(regExp);

        String del = (delimiter.compareTo("\t") == 0) ? "{tab}" : delimiter;
        String simpleDatePattern = "";
        String actDelimiter = "";
        StringUtil su = new StringUtil();

        su.setS(regExp);
        String reum = su.matchBrackets();

        // With delOccurences 0, no delimiter is prepended.
        for (int i = 0; i < delOccurences; i++) {
            actDelimiter += del;
        }

        // A delimiter token skips all other rules and returns an empty type.
        if (isDelimiterToken()) {
            // if this OutputToken is a delimiter token
            return new TranslatedPattern(actDelimiter + "{string}", "");

        }
        if (wordMatcher.matches()) {
            String v = listOfValues();

            // The priority form is used only when matchBrackets gives an empty string and some
            // value contains a priority name.
            if (reum.equals("") && isPriority(v)) {
                result = reformatPriority();
            } else if ((v.compareTo("") != 0)
                    && ((v.indexOf(';')) == -1)
                    && (valuesRead > (numberOfMatchingLines * 0.8))) {
                result = v;
            } else {
                result = wMatcher.replaceAll("{string}");
            }
            // Any run of literal "\d" left in the result becomes {number}, including inside a
            // priority pattern or a literal value.
            result = result.replaceAll("(\\\\d)+", "{number}");
        } else {
            // The IP test runs before the number test because an IP expression also contains \d
            // and would otherwise become {number}. It uses find, so an IP part anywhere in the
            // regExp is enough.
            if (ipMatcher.find()) {
                // IP
                result = ipMatcher.replaceAll("{string}");
            } else if (numberMatcher.matches()) {
                // ".\d+."
                result = dMatcher.replaceAll("{number}");
            } else {
                if (sCharMatcher.matches()) {
                    // special character
                    result = regExp;
                } else {
                    result = "{string}";
                }
            }
        }

        result = actDelimiter + result;
        return new TranslatedPattern(result, type);
    } // end of translatePattern()

    boolean isPriority(String s) {
        for (int i = 0; i < PatternDetector.priorities.length; i++) {
            // The value is upper-cased before searching, so only priority entries written in upper
            // case can match.
            if (s.toUpperCase().indexOf(PatternDetector.priorities[i]) != -1) {
                return true;
            }
        }
        return false;
    }


    /**
     * Often log files write a priority for each line: ERROR, INFO, etc.
     * This method returns a "priority pattern":
     * prefix{priority, error;information;warning}suffix
     * If the values do not share a common prefix and suffix,
     * {priority,values} is returned.
     */
    String reformatPriority() {
        String[] prArray = listOfValues().split(";");

        StringBuffer priorityList = new StringBuffer("");
        String result = "";
        Pattern p = Pattern.compile("[a-zA-Z]+|(\\d)+");
        int beginOfFirstMatchingToken = -1;
        int endOfLastMatchingToken = 0;
        String commonPref = "!empty!";
        String commonSuffix = "!empty!";
        String pref = "";
        String suffix = "";

        String group = "";
        Matcher m = p.matcher("");

        //Here we analyze priority Array...
        for (int i = 0; i < prArray.length; i++) {
            String pr = prArray[i];
            m.reset(pr);
            beginOfFirstMatchingToken = -1;
            endOfLastMatchingToken = 0;
            pref = "";
            suffix = "";

            while (m.find()) {
                if (beginOfFirstMatchingToken == -1) {
                    beginOfFirstMatchingToken = m.start();
                }
                endOfLastMatchingToken = m.end();
            }

            if (beginOfFirstMatchingToken > 0) {
                pref = pr.substring(0, beginOfFirstMatchingToken);
            }

            if (endOfLastMatchingToken < pr.length()) {
                suffix = pr.substring(endOfLastMatchingToken, pr.length());
            }

            if ((commonPref.equals("!empty!"))) {
                commonPref = pref;
            }

            if (commonSuffix.equals("!empty!")) {
                commonSuffix = suffix;
            }

            if ((priorityList.toString().equals(""))) {
                priorityList.append(prArray[i].substring
                    (beginOfFirstMatchingToken, endOfLastMatchingToken)
                    .trim());
            } else {
                priorityList.append(";" + prArray[i].substring
                    (beginOfFirstMatchingToken, endOfLastMatchingToken)
                    .trim());
            }

            // The first value whose prefix or suffix differs from the first value's makes the
            // method return the plain {priority,...} form.
            if ((!pref.equals(commonPref)) || (!suffix.equals(commonSuffix))) {
                //if sth was wrong we return standardPriority:
                return ("{priority," + listOfValues() + "}");
            }
        }

        result = commonPref + "{priority, " + priorityList + "}" + suffix;
        return (result);
    } // end reformatPriority()


    /**
     * Returns true if all values of this OutputToken have a common prefix
     * up to and including the first special character,
     * e.g. "[user|ntf", "[user|peter" -> true
     * "[user", "user|peter" -> false
     * "", "-f" -> false
     * etc.
     * If so, the prefix is put in front of the regExp unless it already
     * contains it.
     */
    public boolean hasCommonPrefix() {
        Iterator it = this.values.iterator();
        // The values must not be empty, since next() on an empty iterator throws
        // NoSuchElementException.
        String cPref = (String) it.next();
        boolean result = true;
        int n1 = getFirstSpecialCharacter(cPref);

        while (it.hasNext() && result) {
            String v = (String) it.next();
            int n2 = getFirstSpecialCharacter(v);
            // A value without a special character, or with one at a different index, ends the
            // check with false.
            if ((n1 != n2) || (n1 <= -1)) {
                result = false;
                break;
            } else {
                boolean b = cPref.substring(0, n1 + 1).
                    compareTo(v.substring(0, n2 + 1)) == 0;
                if (!b) {
                    result = false;
                    break;
                }

            }
        }
        // With a single value and no special character, n1 is -1 and the prefix is "". indexOf("")
        // is 0, so nothing is prepended.
        if (result && (regExp.indexOf(cPref.substring(0,n1+1)) == -1)){
            // This method changes regExp as a side effect, so calling it twice never adds the
            // prefix twice but does change later matching.
            regExp = cPref.substring(0,n1+1) + regExp;
        }
        return result;
    }


    /**
     * Returns the index of the first ocurrence of one of = | ( [
     * Returns -1, if no occurence is found
     */
    public static int getFirstSpecialCharacter(String s) {
        int result = -1;

        for (int i = 0; i < s.length(); i++) {
            // The pattern accepts exactly one of '=', '|', '(' or '['.
            if (Pattern.compile("[=\\|\\(\\[]")
                    .matcher(String.valueOf(s.charAt(i))).matches()) {
                result = i;
                break;
            }
        }

        return result;
    }

    public class TranslatedPattern {
        String pattern;
        String type;

        TranslatedPattern(String p, String t) {
            type = t;
            pattern = p;
        }

        public String getPattern() {
            return pattern;
        }

        public String getType() {
            return type;
        }

        public void setPattern(String string) {
            pattern = string;
        }

        public void setType(String string) {
            type = string;
        }

    }

    /**
     * Adds a new String to this OutputToken
     * Additionally all variables belonging to the numeric
     * OutputToken values are increased
     */
    public void addValue(String value) {
        // The set drops duplicate values, but valuesRead counts every call, so valuesRead can
        // exceed values.size().
        values.add(value);
        valuesRead++;
        // hits grows only when the whole value matches regExp, so it never exceeds valuesRead.
        if (Pattern.matches(regExp, value))
            hits++;
    }

    /**
     * Removes all values from an OutputToken
     */
    protected void clearValues() {
        values.clear();
    }


    /**
     * Returns the String regExp
     */
    public String getRegExp() {
        return regExp;
    }

    /**
     * Sets the String regExp
     */
    void setRegExp(String re) {
        regExp = re;
    }

    /**
     * Returns the set of values
     */
    public Set getValues() {
        return values;
    }

    /**
     * Returns the number of hits
     */
    public int getHits() {
        return hits;
    }

    /**
     * Returns the nrOfValuesRead
     */
    public int getNrOfValuesRead() {
        return valuesRead;
    }

    /**
     * Returns the String delimiter
     */
    public String getDelimiter() {
        return delimiter;
    }

    /**
     * Sets the number of delimiter ocurrences
     */
    public void setDelOccurences(int n) {
        this.delOccurences = n;
    }


    /**
     * Returns the number of delimiter ocurrences
     */
    public int getDelOccurences() {
        return delOccurences;
    }

    public boolean isDelimiterToken() {
        return delimiterToken;
    }

    public void setDelimiterToken(boolean b) {
        this.delimiterToken = b;
    }

    public boolean isPrefixToken() {
        return this.prefixToken;
    }

    public void setPrefixToken(boolean b) {
        this.prefixToken = b;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String string) {
        dateString = string;
    }
}
