/*
 * Static factories that build PatternNode objects. Each node keeps the raw text as its segment
 * token and carries a typed PatternValue chosen from a type name. Dedicated factories set the
 * extra fields of date, timestamp, priority and block values. getPatternNodesByType walks a node
 * and, recursively, its option lists to collect every node of a given type.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import zalmerio.eye.knowledge.log.pattern.types.PatternBlockValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternDateValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternIPValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternLiteralValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternNumberValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternPriorityValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternStringValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternTabValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternTextValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternTimestampValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternValue;

/**
 * A helper class for the pattern handler.
 */
public class PatternDetectionHelper {

    /**
     * Creates a new pattern node with the token as text.
     */
    public static PatternNode createPatternNode(String text) {
        PatternNode result = new PatternNode();
        // The node gets no pattern value here; the overloads below add one.
        result.setSegmentToken(text);
        return result;
    }

    /**
     * Creates a new pattern node without a name.
     */
    public static PatternNode createPatternNode(String text, String type) {
        // Same as the three-argument form with a null name, so the value keeps its default name.
        return createPatternNode(text, type, null);
    }

    /**
     * Creates a new pattern node with a name.
     */
    public static PatternNode createPatternNode(String text, String type, String name) {
        PatternNode result = createPatternNode(text);
        PatternValue value = createPatternValue(text, type, name);
        result.setPatternValue(value);
        return result;
    }

    /**
     * Creates a new pattern value, with a type and name. 
     */
    public static PatternValue createPatternValue(String text, String type, String name) {
        // There are ten recognised type names. Only "literal" and "date" pass the text to the
        // value. Any other name, or null, leaves the value null, and the node then has no pattern
        // value.
        PatternValue value = null;
        if (type != null) { 
            if (type.equals("literal")) {
                value = new PatternLiteralValue(text);
            }
            else if (type.equals("text")) {
                value = new PatternTextValue();
            }
            else if (type.equals("string")) {
                value = new PatternStringValue();
            }
            else if (type.equals("number")) {
                value = new PatternNumberValue();
            }
            else if (type.equals("date")) {
                value = new PatternDateValue(text);
            }
            else if (type.equals("tab")) {
                value = new PatternTabValue();
            }
            else if (type.equals("priority")) {
                value = new PatternPriorityValue();
            }
            else if (type.equals("block")) {
                value = new PatternBlockValue();
            }
            else if (type.equals("timestamp")) {
                value = new PatternTimestampValue();
            }
            else if (type.equals("ip")) {
                value = new PatternIPValue();
            }
        }

        // A non-null name is applied even when it is empty, unlike the date and timestamp
        // factories, which ignore empty names.
        if (value != null && name != null) {
            value.setName(name);
        }
        
        return value;
    }

    /**
     * Creates a pattern node for a date pattern value.
     */
    public static PatternNode createPatternDateNode(String text, String pattern, Locale locale, String name) {
        PatternNode result = createPatternNode(text);
        PatternDateValue value = new PatternDateValue(pattern);
        if (locale != null) {
            // Only the language code is kept, so Locale.FRANCE and Locale.CANADA_FRENCH both store
            // "fr".
            value.setLocaleId(locale.getLanguage());
        }
        if (name != null && name.length() > 0) {
            value.setName(name);
        }
        result.setPatternValue(value);
        return result;
    }

    /**
     * Creates a pattern node for a timestamp pattern value.
     */
    public static PatternNode createPatternTimestampNode(String text, String pattern, Locale locale, String name, long product) {
        PatternNode result = createPatternNode(text);
        PatternTimestampValue value = new PatternTimestampValue(pattern);
        if (locale != null) {
            value.setLocaleId(locale.getLanguage());
        }
        if (name != null && name.length() > 0) {
            value.setName(name);
        }
        // The product value is stored unchanged on the timestamp value.
        value.setProduct(product);
        result.setPatternValue(value);
        return result;
    }

    /**
     * Creates a pattern node for a priority pattern value.
     */
    public static PatternNode createPatternPriorityNode(String text, String priorities) {
        PatternNode result = createPatternNode(text);
        PatternPriorityValue value = new PatternPriorityValue(priorities);
        result.setPatternValue(value);
        return result;
    }

    /**
     * Creates a pattern node for a block pattern value.
     */
    public static PatternNode createPatternBlockNode(String text, PatternPair pair) {
        // The pair must not be null. Its first and second parts are copied onto a new block value
        // instead of keeping the pair itself.
        PatternNode result = createPatternNode(text);
        PatternBlockValue value = new PatternBlockValue();
        value.setFirst(pair.getFirst());
        value.setSecond(pair.getSecond());
        result.setPatternValue(value);
        return result;
    }

    /**
     * Returns the nodes with specified type in the node.
     */
    public static PatternNode[] getPatternNodesByType(PatternNode node, String type) {
        // The search is depth-first. The node itself comes first if its type matches, then each
        // option list in order, recursing into every child. A date node with a date child in its
        // first option gives [node, child]. The result is never null; it is an empty array when
        // nothing matches.
        ArrayList list = new ArrayList();
        String nodeType = node.getPatternType();
        if (nodeType != null && nodeType.equals(type)) {
            list.add(node);
        }
        // look in the options..
        for (int i=0; i<node.getOptionsCount(); i++) {
            List l = node.getOptionAt(i);
            for (int j=0; j<l.size(); j++) {
                PatternNode n = (PatternNode)l.get(j);
                PatternNode[] arr =  getPatternNodesByType(n, type);
                if (arr != null) {
                    for (int k=0; k<arr.length; k++) {
                        list.add(arr[k]);
                    }
                }
            }
        }
        return (PatternNode[])list.toArray(new PatternNode[list.size()]);
    }
}
