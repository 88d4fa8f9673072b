/*
 * Base class for triggers that react to a search view option: it holds a value and an optional
 * condition string, and subclasses act on them in run using an event. The two strings are written
 * to and read back from one XML element, which lets a trigger's settings be stored and restored. A
 * condition may hold several entries joined by the separator.
 */
package zalmerio.eye.search.ui.views.triggers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public abstract class SearchViewOptionTrigger {

    /**
     * SearchViewOptionViewGroupTypeTrigger splits a condition on this to get several accepted
     * entries.
     */
    public static final String CONDITIONS_SEPARATOR = ";";

    public static final String TAG_SEARCH_VIEW_OPTION_TRIGGER = "SearchViewOptionTrigger";
    public static final String ATT_VALUE = "value";
    public static final String ATT_CONDITION = "condition";

    protected String value;
    protected String condition;

    public SearchViewOptionTrigger() {
    }

    public SearchViewOptionTrigger(String value) {
        this(value, null);
    }

    public SearchViewOptionTrigger(String value, String condition) {
        this.value = value;
        this.condition = condition;
    }

    /**
     * Only non-null fields become attributes, so a missing attribute stands for a null field.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(TAG_SEARCH_VIEW_OPTION_TRIGGER);

        if (value != null) {
            elem.setAttribute(ATT_VALUE, value);
        }

        if (condition != null) {
            elem.setAttribute(ATT_CONDITION, condition);
        }

        return elem;
    }

    /**
     * Both fields are overwritten, with null passed as the default for each attribute.
     */
    public void setConfiguration(Element elem) {
        setValue(XMLUtil.getAttribute(elem, ATT_VALUE, null));
        setCondition(XMLUtil.getAttribute(elem, ATT_CONDITION, null));
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public abstract void run(SearchViewOptionTriggerEvent event);
}
