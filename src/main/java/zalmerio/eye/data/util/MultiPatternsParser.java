/*
 * Holds an ordered set of PatternsParser objects with a cursor that moves forward or backward
 * without wrapping. setConfiguration builds one parser per PatternsParser element, passes the same
 * LbmRequest to each, and rewinds the cursor. getConfiguration writes the parsers back in order.
 * reset rewinds every parser as well as the cursor.
 */
package zalmerio.eye.data.util;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.util.XMLUtil;

public class MultiPatternsParser {
    public static final String MULTI_PATTERNS_PARSER_TAG = "MultiPatternsParser";

    protected PatternsParser[] parsers;

    protected int position = 0;

    public MultiPatternsParser() {
        this.parsers = new PatternsParser[0];
    }

    public void setConfiguration(Element elem) {
        // A fresh LbmRequest is supplied when the caller has none.
        setConfiguration(elem, new LbmRequest());
    }

    public void setConfiguration(Element elem, LbmRequest lbmRequest) {
        List list = XMLUtil.getChildsElementsByTagName(elem,
            PatternsParser.PATTERNS_PARSER_TAG);
        PatternsParser[] newParsers = new PatternsParser[list.size()];
        for (int i = 0; i < newParsers.length; i++) {
            newParsers[i] = new PatternsParser();
            newParsers[i].setConfiguration((Element) list.get(i), lbmRequest);
        }
        // The previous parsers are discarded and the cursor returns to the first one.
        setPatternsParsers(newParsers);
        setPosition(0);
    }

    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(MULTI_PATTERNS_PARSER_TAG);
        for (int i = 0; i < getPatternsParsersCount(); i++) {
            elem.appendChild(getPatternsParserAt(i).getConfiguration(doc));
        }
        return elem;
    }

    public void setPatternsParsers(PatternsParser[] parsers) {
        this.parsers = parsers;
    }

    public int getPatternsParsersCount() {
        return parsers.length;
    }

    public PatternsParser getPatternsParserAt(int index) {
        if (index >= 0 && index < parsers.length) {
            return parsers[index];
        } else
        {
            // Out-of-range indices, including any index on an empty set, give null instead of
            // throwing, so getCurrentPatternParser can return null.
            return null;
        }
    }

    public PatternsParser getCurrentPatternParser() {
        return getPatternsParserAt(getPosition());
    }

    public void setPosition(int pos) {
        position = pos;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Stops at the last parser instead of wrapping, returning false there with position unchanged.
     */
    public boolean nextPatternParser() {
        if (!isLast()) {
            setPosition(getPosition() + 1);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Mirror of nextPatternParser: moves back one and returns false at position 0.
     */
    public boolean nextPrevParser() {
        if (!isFirst()) {
            setPosition(getPosition() - 1);
            return true;
        } else
        {
            return false;
        }
    }

    public boolean isLast() {
        // With no parsers the limit is -1, so position 0 already counts as last.
        return position >= (getPatternsParsersCount() - 1);
    }

    public boolean isFirst() {
        return position == 0;
    }

    public void reset() {
        for (int i = 0; i < getPatternsParsersCount(); i++) {
            getPatternsParserAt(i).reset();
        }
        this.setPosition(0);
    }

    /**
     * True as soon as any parser reports it; false for an empty set.
     */
    public boolean isAllowDataPatternUpdate() {
        if (parsers != null) {
            for (int i = 0; i < getPatternsParsersCount(); i++) {
                if (getPatternsParserAt(i).isAllowDataPatternUpdate()) {
                    return true;
                }
            }
        }
        return false;
    }

}
