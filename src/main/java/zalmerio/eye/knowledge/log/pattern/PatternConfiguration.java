/*
 * Loads and saves a log pattern configuration held as XML: date locales, typed date format
 * strings, date token matchers, priority values, and two lists of PatternRegExp entries, one for
 * words and one for full text. getPatternConfiguration parses a file and hands the root element to
 * setConfiguration. setConfiguration fills the fields, delegating the Dates section to the two
 * protected update methods. getConfiguration writes the fields back into a new PatternConfig
 * element, and updateDateConfiguration emits each group of date formats with its type attribute,
 * so setConfiguration can sort them again on reload.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.util.XMLUtil;

public class PatternConfiguration {

    /**
     * Element and attribute names shared by the reader and writer below, so both sides agree on
     * the XML layout.
     */
    public static final String PATTERN_CONFIG_ELE = "PatternConfig";
    public static final String LOCALE_ELE = "Locale";
    public static final String DATE_FORMAT_ELE = "DateFormat";
    public static final String DATES_ELE = "Dates";
    public static final String PRIORITIES_ELE = "Priorities";
    public static final String PRIORITY_ELE = "Priority";
    public static final String VALUE_ATT = "value";
    public static final String TYPE_ATT = "type";
    
    public static final String WORDS_REG_EXP_ELE = "WordsRegExp";
    public static final String FULL_TEXT_REG_EXP_ELE = "FullTextRegExp";
    
    public static final String DATE_DAYS_TYPE = "days";
    public static final String DATE_HOURS_TYPE = "hours";
    public static final String DATE_DAYS_HOURS_SEP_TYPE = "daysHoursSep";
    public static final String DATE_EXTRA_TYPE = "extra";
    
    /**
     * Stays null until a Dates section is read or setLocales is called, and getConfiguration
     * checks for null before writing.
     */
    protected String[] locales;
    protected String[] priorities;
    /**
     * Both regexp lists start empty rather than null, so the add methods and setConfiguration's
     * clear calls work on a fresh instance.
     */
    protected List wordsRegExp = new ArrayList();
    protected List fullTextRegExp = new ArrayList();
    protected String[] daysFormats;
    protected String[] hoursFormats;
    protected String[] daysHoursSepFormats;
    protected String[] datesExtraFormats; 
    /**
     * Built only from DateTokenMatcher children of the Dates element, and kept in document order.
     */
    protected DateTokenMatcher[] dateTokenMatchers;
    
    /**
     * Returns null when the file is null or missing, when parsing yields no document or root
     * element, or when any exception occurs while parsing or configuring.
     */
    public static PatternConfiguration getPatternConfiguration(File file, KnowledgePackage knowledgePackage){
        
        if (file == null || !file.exists()) {
            return null;
        }
        
        // Exceptions are printed and swallowed, so callers only see a null result and must check
        // for it.
        try {
            Document doc = XMLUtil.parseXML(file.getAbsolutePath());
            Element elem = doc == null ? null : doc.getDocumentElement();
            if (elem == null){
                return null;
            }else{
                PatternConfiguration result = new PatternConfiguration();
                result.setConfiguration(elem);
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Sections that are absent leave their old values, except the two regexp lists, which are
     * always cleared first; for example, reloading XML with no Priorities element keeps the
     * previous priorities array.
     */
    public void setConfiguration(Element elem) {
        
        // Locales come from the value attribute of each Locale child, and a Locale without that
        // attribute becomes an empty string, not a skipped entry.
        Element e = XMLUtil.getElementByTagName(elem, DATES_ELE);
        if (e != null){
            List list = XMLUtil.getChildsElementsByTagName(e, LOCALE_ELE);
            locales = new String[list.size()];
            for (int i=0; i<list.size(); i++){
               Element localeElem = (Element) list.get(i);
               locales[i] = XMLUtil.getAttribute(localeElem, VALUE_ATT, "");
            }
            
            updateDateFormatConfiguration(e);
            updateDateTokenMatchersConfiguration(e);
        }
        
        // Each Priority child becomes one array slot in document order, defaulting to an empty
        // string like locales.
        e = XMLUtil.getElementByTagName(elem, PRIORITIES_ELE);
        if (e != null){
            List list = XMLUtil.getChildsElementsByTagName(e, PRIORITY_ELE);
            priorities = new String[list.size()];
            for (int i=0; i<list.size(); i++){
               Element localeElem = (Element) list.get(i);
               priorities[i] = XMLUtil.getAttribute(localeElem, VALUE_ATT, "");
            }
        }
        
        // clear acts on whatever list is currently held, so a list handed in through setRegExpList
        // is emptied here too.
        wordsRegExp.clear();
        e = XMLUtil.getElementByTagName(elem, WORDS_REG_EXP_ELE);
        if (e != null){
            // Each PatternRegExp child configures its own instance from its element before it is
            // added to the list.
            List list = XMLUtil.getChildsElementsByTagName(e, "PatternRegExp");
            for (int i=0; i<list.size(); i++){
               Element regExpElem = (Element) list.get(i);
               PatternRegExp regExp = new PatternRegExp();
               regExp.setConfiguration(regExpElem);
               addPatternRegExp(regExp);
            }
        }
        
        fullTextRegExp.clear();
        e = XMLUtil.getElementByTagName(elem, FULL_TEXT_REG_EXP_ELE);
        if (e != null){
            List list = XMLUtil.getChildsElementsByTagName(e, "PatternRegExp");
            for (int i=0; i<list.size(); i++){
               Element regExpElem = (Element) list.get(i);
               PatternRegExp regExp = new PatternRegExp();
               regExp.setConfiguration(regExpElem);
               addFullTextRegExp(regExp);
            }
        }
    }
    /**
     * Sorts DateFormat children by their type attribute into four arrays, which are replaced on
     * each call even when no matching children exist, leaving them empty rather than null.
     */
    protected void updateDateFormatConfiguration(Element e) {
        List list = XMLUtil.getChildsElementsByTagName(e, DATE_FORMAT_ELE);
        
        ArrayList formats = new ArrayList();
        ArrayList daysList = new ArrayList();
        ArrayList hoursList = new ArrayList();
        ArrayList daysHoursSepList = new ArrayList();
        ArrayList extraList = new ArrayList();
        
        
        for (int i=0; i<list.size(); i++){
           Element formatElem = (Element) list.get(i);
           String format = XMLUtil.getAttribute(formatElem, VALUE_ATT, "",true);
           String type = XMLUtil.getAttribute(formatElem, TYPE_ATT, "");
           
           // A format with no value is dropped whatever its type, and a type other than the four
           // known ones is also dropped. For example, value dd/MM with type days lands in
           // daysFormats, while value dd/MM with type week is ignored.
           if (format.length() > 0){
               if (type.length() == 0){
                   formats.add(format);
               }else if (type.equals(DATE_DAYS_TYPE)){
                   daysList.add(format);
               }else if (type.equals(DATE_HOURS_TYPE)){
                   hoursList.add(format);
               }else if (type.equals(DATE_DAYS_HOURS_SEP_TYPE)){
                   daysHoursSepList.add(format);
               }else if (type.equals(DATE_EXTRA_TYPE)){
                   extraList.add(format);
               }
           }
        }
        
        // The arrays keep document order within each type, so the first days format listed is
        // element zero.
        daysFormats = (String[]) daysList.toArray(new String[daysList.size()]);
        hoursFormats = (String[]) hoursList.toArray(new String[hoursList.size()]);
        daysHoursSepFormats = (String[]) daysHoursSepList.toArray(new String[daysHoursSepList.size()]);
        datesExtraFormats = (String[]) extraList.toArray(new String[extraList.size()]);
        
    }
    
    /**
     * Each DateTokenMatcher child builds its own instance through setConfiguration, and the
     * resulting array replaces the previous one.
     */
    protected void updateDateTokenMatchersConfiguration(Element e) {
        List list = XMLUtil.getChildsElementsByTagName(e, "DateTokenMatcher");
        ArrayList dateTokenMatchersList = new ArrayList();
        for (int i=0; i<list.size(); i++){
            Element dateTokenMatcherElem = (Element) list.get(i);
            DateTokenMatcher dateTokenMatcher = new DateTokenMatcher();
            dateTokenMatcher.setConfiguration(dateTokenMatcherElem);
            dateTokenMatchersList.add(dateTokenMatcher);
        }
        dateTokenMatchers = (DateTokenMatcher[])dateTokenMatchersList.toArray(new DateTokenMatcher[dateTokenMatchersList.size()]);
    }
    
    /**
     * Builds the XML in a fixed order: Dates, then Priorities, then WordsRegExp, then
     * FullTextRegExp. Dates is always appended, even when it has no children, while the other
     * sections are omitted when their data is null or empty.
     */
    public Element getConfiguration(Document doc){
        Element elem = doc.createElement(PATTERN_CONFIG_ELE);
        
        // dates
        Element dateElem = doc.createElement(DATES_ELE);
        if (locales != null && locales.length > 0){
            for (int i=0; i<locales.length; i++){
                Element e = doc.createElement(LOCALE_ELE);
                e.setAttribute(VALUE_ATT, locales[i]);
                dateElem.appendChild(e);
            }
        }
        
        // Each call tags its formats with the matching type, which setConfiguration uses to put
        // them back in the same array on reload.
        updateDateConfiguration(doc, dateElem, daysFormats, DATE_DAYS_TYPE);
        updateDateConfiguration(doc, dateElem, hoursFormats, DATE_HOURS_TYPE);
        updateDateConfiguration(doc, dateElem, daysHoursSepFormats, DATE_DAYS_HOURS_SEP_TYPE);
        updateDateConfiguration(doc, dateElem, datesExtraFormats, DATE_EXTRA_TYPE);
        
        if (dateElem != null){
            elem.appendChild(dateElem);
        }
        
        if (priorities != null && priorities.length > 0){
            Element priorityElem = doc.createElement(PRIORITIES_ELE);
            for (int i=0; i<priorities.length; i++){
                Element e = doc.createElement(PRIORITY_ELE);
                e.setAttribute(VALUE_ATT, priorities[i]);
                priorityElem.appendChild(e);
            }
            elem.appendChild(priorityElem);
        }
        
        // A regexp whose getConfiguration returns null is skipped, but the enclosing element is
        // still written because the list was not empty.
        if (wordsRegExp != null && wordsRegExp.size() > 0){
            Element wordsElem = doc.createElement(WORDS_REG_EXP_ELE);
            for (int i=0; i<wordsRegExp.size(); i++){
                PatternRegExp regExp = (PatternRegExp)wordsRegExp.get(i);
                Element regExpElem = regExp.getConfiguration(doc);
                if (regExpElem != null){
                    wordsElem.appendChild(regExpElem);
                }
            }
            elem.appendChild(wordsElem);
        }
        
        if (fullTextRegExp != null && fullTextRegExp.size() > 0){
            Element wordsElem = doc.createElement(FULL_TEXT_REG_EXP_ELE);
            for (int i=0; i<fullTextRegExp.size(); i++){
                PatternRegExp regExp = (PatternRegExp)fullTextRegExp.get(i);
                Element regExpElem = regExp.getConfiguration(doc);
                if (regExpElem != null){
                    wordsElem.appendChild(regExpElem);
                }
            }
            elem.appendChild(wordsElem);
        }
        
        return elem;
    }
    /**
     * Appends one DateFormat element per entry with the given type; a null or empty array adds
     * nothing.
     */
    protected void updateDateConfiguration(Document doc, Element dateElem,
            String[] datesFormats, String type) {
        if (datesFormats != null && datesFormats.length > 0){
            if (dateElem == null){
                dateElem = doc.createElement(DATES_ELE);
            }
            for (int i=0; i<datesFormats.length; i++){
                Element e = doc.createElement(DATE_FORMAT_ELE);
                e.setAttribute(VALUE_ATT, datesFormats[i]);
                e.setAttribute(TYPE_ATT, type);
                dateElem.appendChild(e);
            }
        }
    }

    public String[] getLocales() {
        return locales;
    }

    public void setLocales(String[] locales) {
        this.locales = locales;
    }

    public String[] getPriorities() {
        return priorities;
    }

    public void setPriorities(String[] priorities) {
        this.priorities = priorities;
    }

    /**
     * Appends to the words list in call order, which is also the order getConfiguration writes
     * them out.
     */
    public void addPatternRegExp(PatternRegExp regExp) {
        wordsRegExp.add(regExp);
    }

    /**
     * Returns a new array sized to the list, so resizing that array does not change the list,
     * though its PatternRegExp objects are shared with the list.
     */
    public PatternRegExp[] getPatternRegExp() {
        return (PatternRegExp[])wordsRegExp.toArray(new PatternRegExp[wordsRegExp.size()]);
    }
    /**
     * Returns the live list, so changes through it are seen by getConfiguration and by later calls
     * to setConfiguration.
     */
    public List getPatternRegExpList() {
        return wordsRegExp;
    }

    /**
     * Replaces the words list outright; passing null makes the next setConfiguration or
     * addPatternRegExp call fail, while getConfiguration tolerates it.
     */
    public void setRegExpList(List list) {
        this.wordsRegExp = list;
    }

    public void addFullTextRegExp(PatternRegExp regExp) {
        fullTextRegExp.add(regExp);
    }

    public PatternRegExp[] getFullTextRegExp() {
        return (PatternRegExp[])fullTextRegExp.toArray(new PatternRegExp[fullTextRegExp.size()]);
    }

    /**
     * Returns the live full text list, with the same sharing as the words list.
     */
    public List getFullTextRegExpList() {
        return fullTextRegExp;
    }

    public void setFullTextRegExpList(List list) {
        this.fullTextRegExp = list;
    }
    /**
     * The date format getters return the stored arrays themselves, not copies.
     */
    public String[] getDaysFormats() {
        return daysFormats;
    }


    public void setDaysFormats(String[] daysFormats) {
        this.daysFormats = daysFormats;
    }


    public String[] getHoursFormats() {
        return hoursFormats;
    }


    public void setHoursFormats(String[] hoursFormats) {
        this.hoursFormats = hoursFormats;
    }

    public String[] getDaysHoursSepFormats() {
        return daysHoursSepFormats;
    }


    public void setDaysHoursSepFormats(String[] daysHoursSepFormats) {
        this.daysHoursSepFormats = daysHoursSepFormats;
    }

    public String[] getDatesExtraFormats() {
        return datesExtraFormats;
    }


    public void setDatesExtraFormats(String[] datesExtraFormats) {
        this.datesExtraFormats = datesExtraFormats;
    }
    
    

    /**
     * Null until a Dates section has been read or the setter has been called.
     */
    public DateTokenMatcher[] getDateTokenMatchers() {
        return dateTokenMatchers;
    }

    public void setDateTokenMatchers(DateTokenMatcher[] dateTokenMatchers) {
        this.dateTokenMatchers = dateTokenMatchers;
    }
    
    
}
