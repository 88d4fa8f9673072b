/*
 * Stores a single template string and round-trips it through XML: the text is written as CDATA and
 * read back trimmed, so surrounding whitespace is lost on reload.
 */
package zalmerio.eye.knowledge.log.prepattern.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Holds one pattern string, stored as the CDATA text of an ZalmerioPattern element.
 */
public class PatternInfo {
    public static final String ZALMERIO_PATTERN_ELE = "ZalmerioPattern";

    protected String pattern = null;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public Element getConfiguration(Document doc){
        Element elem = doc.createElement(ZALMERIO_PATTERN_ELE);
        elem.appendChild(doc.createCDATASection(pattern));
        return elem;
    }

    public void setConfiguration(Element elem){
        pattern = XMLUtil.getElementData(elem);
        // A null element text stays null instead of being trimmed.
        if(pattern != null) pattern = pattern.trim();
    }
}
