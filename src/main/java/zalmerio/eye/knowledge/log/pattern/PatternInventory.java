/*
 * Holds what pattern recognition looks up: day, month and AM/PM words per locale, date formats
 * grouped by type, date token matchers and priority entries per type, and two regExp lists.
 * init(config) fills all of these from a PatternConfiguration, while init() only loads words from
 * every JVM locale; addLocale and the add methods extend them afterwards. A word map keeps the
 * first locale that supplied a word, so the order in which locales are added decides which locale
 * a shared word maps to. The collection getters return the live objects, while the array getters
 * and getDateTokenMatchers() build new ones.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Cette classe stocke les differents elements utilises pour reconnaitre les patterns : noms de jours, de mois et AM/PM par locale,
 * formats de date par type, date token matchers, priorites et regExp connues.<BR>
 * On l'initialise en appelant init (avec ou sans configuration), on peut ensuite ajouter des locales (addLocale)
 * et des regExp (addWordsPatternRegExp et addFullTextRegExp).
 */
public class PatternInventory {
    /**
     * Each word map is keyed by the word and holds the first Locale that produced it; addLocale
     * never overwrites a key, so a word already mapped to one locale stays with it when a later
     * locale also uses it.
     */
    protected HashMap ampmLocalesMap = new HashMap(); //clef AM ou PM, valeur la locale
    protected HashMap monthsLocalesMap = new HashMap(); //clef mois : enero, février...
    protected HashMap shortMonthsLocalesMap = new HashMap(); //clef mois abbreviation : ENE,FÉV...
    protected HashMap weeksLocalesMap = new HashMap(); //clef des jours : lunedi,lundi...
    protected HashMap shortWeeksLocalesMap = new HashMap(); //clef des jours en abbreviation : lun.,lu...

    /**
     * Maps each type name (days, hours, daysHoursSep, extra) to an ArrayList of SimpleDateFormat;
     * getDateFormatsByType casts the value back to ArrayList.
     */
    protected HashMap dateFormatsTypes = new HashMap(); //tous les formats de date recence par type (days, hours, daysHoursSep et extra)

    /**
     * Maps each ';'-separated item of a priority entry to the whole entries containing it, so
     * "days;hours" is listed under both "days" and "hours".
     */
    protected HashMap priorities = new HashMap(); //pour chaque type, la liste des entrees de priorite qui le contiennent
    protected List wordsRegExp = new ArrayList(); //regExp appliquees aux mots
    protected List fullTextRegExp = new ArrayList(); //text complet reconnu par regExp

    /**
     * Stays null until init(config) runs initDateTokenMatchers; one matcher instance may sit in
     * several lists.
     */
    protected HashMap<String, List<DateTokenMatcher>> dateTokenMatchers;

    /**
     * on initialise vide
     */
    public PatternInventory() {
    }
    /**
     * on initialise en utilisant la configuration specifiee
     */
    public void init(PatternConfiguration config) {
        String[] locales = config.getLocales();
        // The default locale is added before the configured ones, so it keeps any word it shares
        // with them.
        Locale defaultLocale = Locale.getDefault();
        if (defaultLocale != null)
            addLocale(defaultLocale);
        if (locales != null)
            for (int i = 0; i < locales.length; i++) {
                String loc = locales[i];
                if (loc.length() > 0) {
                    // Missing parts become empty: "fr_FR" gives fr, FR and an empty variant, and
                    // "en" gives en with empty country and variant.
                    String[] args = loc.split("_");
                    String lang = args.length > 0 ? args[0] : "";
                    String country = args.length > 1 ? args[1] : "";
                    String variant = args.length > 2 ? args[2] : "";
                    Locale locale = new Locale(lang, country, variant);
                    addLocale(locale);
                }
            }

        // Rebuilt on each call, and each of the four types gets a list, empty when the
        // configuration gives no formats for it.
        dateFormatsTypes = new HashMap();
        initDatesTypes(config.getDaysFormats(), "days", dateFormatsTypes);
        initDatesTypes(config.getHoursFormats(), "hours", dateFormatsTypes);
        initDatesTypes(config.getDaysHoursSepFormats(), "daysHoursSep", dateFormatsTypes);
        initDatesTypes(config.getDatesExtraFormats(), "extra", dateFormatsTypes);

        initDateTokenMatchers(config.getDateTokenMatchers());

        // Priorities are not cleared first, so a second init(config) lists each entry twice; an
        // item repeated within one entry, such as "a;a", also adds that entry twice under "a".
        String[] prios = config.getPriorities();
        if (prios != null)
            for (int i = 0; i < prios.length; i++) {
                String[] arr = prios[i].split(";");
                for (int j = 0; j < arr.length; j++) {
                    List list = (List) priorities.get(arr[j]);
                    if (list == null)
                        list = new ArrayList();
                    list.add(prios[i]);
                    priorities.put(arr[j], list);
                }
            }
        // These keep the list objects returned by the configuration in place of the current ones,
        // so regExps added earlier through the add methods are dropped.
        setWordsRegExpList(config.getPatternRegExpList());
        setFullTextRegExpList(config.getFullTextRegExpList());
    }

    /**
     * Stores one SimpleDateFormat per format string under type, replacing any earlier list; a null
     * array gives an empty list, and an invalid pattern makes the SimpleDateFormat constructor
     * throw IllegalArgumentException.
     */
    protected void initDatesTypes(String[] formats, String type, HashMap map) {
        ArrayList list = new ArrayList();
        if (formats != null)
            for (int i = 0; i < formats.length; i++)
                list.add(new SimpleDateFormat(formats[i]));
        map.put(type, list);
    }

    protected void initDateTokenMatchers(DateTokenMatcher[] matchers) {
        dateTokenMatchers = new HashMap<>();
        List<DateTokenMatcher> list;
        if (matchers != null) {
            for (int i = 0; i < matchers.length; i++) {
                String type = matchers[i].getType();
                // "days,hours" files the same matcher under both types; parts are not trimmed, so
                // "days, hours" files it under " hours".
                String[] types = type.split(",");
                for (int j = 0; j < types.length; j++) {
                    list = dateTokenMatchers.get(types[j]);
                    if (list == null) {
                        list = new ArrayList<>();
                        dateTokenMatchers.put(types[j], list);
                    }
                    list.add(matchers[i]);
                }
            }
        }
    }

    /**
     * initialize ourselves with all jvm locales
     */
    public void init() {
        // The order the JVM reports locales in decides which locale keeps a word several locales
        // share.
        Locale[] locales = Locale.getAvailableLocales();
        for (int i = 0; i < locales.length; i++)
            addLocale(locales[i]);
    }

    /**
     * add words found in that locale
     */
    public void addLocale(Locale locale) {
        DateFormatSymbols symbols = new DateFormatSymbols(locale);
        //ampm
        String[] strings = symbols.getAmPmStrings();
        for (int j = 0; j < strings.length; j++) {
            // A string is skipped when already mapped, empty or starting with a digit; the empty
            // check matters because DateFormatSymbols pads the weekday arrays with an empty entry
            // at index 0 and the month arrays with a thirteenth entry that is usually empty.
            if (!ampmLocalesMap.containsKey(strings[j]) && strings[j].length() > 0 && !Character.isDigit(strings[j].charAt(0)))
                ampmLocalesMap.put(strings[j], locale);
        }
        //months
        strings = symbols.getMonths();
        for (int j = 0; j < strings.length; j++) {
            if (!monthsLocalesMap.containsKey(strings[j]) && strings[j].length() > 0 && !Character.isDigit(strings[j].charAt(0)))
                monthsLocalesMap.put(strings[j], locale);
        }
        //shortMonths
        strings = symbols.getShortMonths();
        for (int j = 0; j < strings.length; j++) {
            if (!shortMonthsLocalesMap.containsKey(strings[j]) && strings[j].length() > 0 && !Character.isDigit(strings[j].charAt(0)))
                shortMonthsLocalesMap.put(strings[j], locale);
        }
        //weeks
        strings = symbols.getWeekdays();
        for (int j = 0; j < strings.length; j++) {
            if (!weeksLocalesMap.containsKey(strings[j]) && strings[j].length() > 0 && !Character.isDigit(strings[j].charAt(0)))
                weeksLocalesMap.put(strings[j], locale);
        }
        //shortweeks
        strings = symbols.getShortWeekdays();
        for (int j = 0; j < strings.length; j++) {
            if (!shortWeeksLocalesMap.containsKey(strings[j]) && strings[j].length() > 0 && !Character.isDigit(strings[j].charAt(0)))
                shortWeeksLocalesMap.put(strings[j], locale);
        }
    }


    public HashMap getAmpmLocalesMap() {
        return ampmLocalesMap;
    }
    public void setAmpmLocalesMap(HashMap ampmLocalesMap) {
        this.ampmLocalesMap = ampmLocalesMap;
    }
    public HashMap getMonthsLocalesMap() {
        return monthsLocalesMap;
    }
    public void setMonthsLocalesMap(HashMap monthsLocalesMap) {
        this.monthsLocalesMap = monthsLocalesMap;
    }
    public HashMap getPriorities() {
        return priorities;
    }
    public void setPriorities(HashMap priorities) {
        this.priorities = priorities;
    }
    /**
     * Returns the priority entries registered for the given type, or null if none
     */
    public String[] getPrioritiesList(String key) {
        // Returns a new array of the whole entries listing key, in the order init read them.
        List list = (List) priorities.get(key);
        return list == null ? null : (String[]) list.toArray(new String[list.size()]);
    }

    public HashMap getShortMonthsLocalesMap() {
        return shortMonthsLocalesMap;
    }
    public void setShortMonthsLocalesMap(HashMap shortMonthsLocalesMap) {
        this.shortMonthsLocalesMap = shortMonthsLocalesMap;
    }
    public HashMap getShortWeeksLocalesMap() {
        return shortWeeksLocalesMap;
    }
    public void setShortWeeksLocalesMap(HashMap shortWeeksLocalesMap) {
        this.shortWeeksLocalesMap = shortWeeksLocalesMap;
    }
    public HashMap getWeeksLocalesMap() {
        return weeksLocalesMap;
    }
    public void setWeeksLocalesMap(HashMap weeksLocalesMap) {
        this.weeksLocalesMap = weeksLocalesMap;
    }
    public void addWordsPatternRegExp(PatternRegExp regExp) {
        wordsRegExp.add(regExp);
    }
    public PatternRegExp[] getWordsPatternRegExp() {
        return (PatternRegExp[]) wordsRegExp.toArray(new PatternRegExp[wordsRegExp.size()]);
    }
    public List getWordsPatternRegExpList() {
        return wordsRegExp;
    }
    public void setWordsRegExpList(List list) {
        wordsRegExp = list;
    }

    public void addFullTextRegExp(PatternRegExp regExp) {
        fullTextRegExp.add(regExp);
    }
    public PatternRegExp[] getFullTextRegExp() {
        return (PatternRegExp[]) fullTextRegExp.toArray(new PatternRegExp[fullTextRegExp.size()]);
    }
    public List getFullTextRegExpList() {
        return fullTextRegExp;
    }
    public void setFullTextRegExpList(List fullTextRegExp) {
        this.fullTextRegExp = fullTextRegExp;
    }

    public HashMap getDateFormatsTypes() {
        return dateFormatsTypes;
    }
    public void setDateFormatsTypes(HashMap dateFormatsTypes) {
        this.dateFormatsTypes = dateFormatsTypes;
    }
    public SimpleDateFormat[] getDateFormatsByType(String type) {
        // An unknown type gives an empty array rather than null.
        ArrayList dateFormats = (ArrayList) dateFormatsTypes.get(type);
        return dateFormats == null ? new SimpleDateFormat[0] : (SimpleDateFormat[]) dateFormats.toArray(new SimpleDateFormat[dateFormats.size()]);
    }

    public List<DateTokenMatcher> getDateTokenMatchers(String type) {
        // Returns the live list, or null when init(config) has not run or no matcher has that
        // type.
        return dateTokenMatchers == null ? null : dateTokenMatchers.get(type);
    }

    /**
     * returns a copy of the matchers by type, each matcher cloned
     */
    public HashMap<String, List<DateTokenMatcher>> getDateTokenMatchers() {
        // New map, new lists and a clone of each matcher, so callers can change the result without
        // touching the inventory; a matcher filed under two types is cloned once per type, so the
        // copies are no longer shared.
        HashMap<String, List<DateTokenMatcher>> result = new HashMap<>();
        Iterator<Map.Entry<String, List<DateTokenMatcher>>> it = dateTokenMatchers.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, List<DateTokenMatcher>> entry = it.next();
            String type = entry.getKey();
            List<DateTokenMatcher> dateMatchersList = entry.getValue();
            List<DateTokenMatcher> list = new ArrayList<>();
            result.put(type, list);
            for (int i = 0; i < dateMatchersList.size(); i++) {
                DateTokenMatcher dateTokenMatcher = (DateTokenMatcher) dateMatchersList.get(i).clone();
                // A null clone is left out, so a copied list can be shorter than the original.
                if (dateTokenMatcher != null)
                    list.add(dateTokenMatcher);
            }
        }
        return result;
    }

}
