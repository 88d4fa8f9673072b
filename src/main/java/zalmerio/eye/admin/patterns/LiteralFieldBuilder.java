/*
 * Manages a fixed separator in two forms: pattern, the user-facing text, and zalmerioPattern, the
 * escaped text repeated numOfRepeats times. update takes both from a literal or tab converter,
 * then folds a run of one space or tab character into a single character plus a count. setPattern
 * turns display text such as "TAB", "SPACE" or other characters into the repeated pattern form,
 * and getPatternAsStr turns the stored pattern back into display text. updatePatternFromMap reads
 * the separator and count, then calls setPattern.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.LiteralZalmerioConverter;
import zalmerio.eye.admin.converters.TabZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

/**
 * Field builder for fixed literal separators; pattern holds the display form and zalmerioPattern the
 * form with repeats expanded.
 */
public class LiteralFieldBuilder extends FieldBuilder {


    public static final String TYPE = "literal";
    /**
     * The count is kept as text. Any value other than "1" that does not parse as an integer makes
     * setPattern fall back to a single copy.
     */
    public String numOfRepeats = "1";


    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setType(TYPE);
    }    


    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute("type", getType());
        // The class and converter keys written here let the element be matched back to this
        // builder and its converter.
        elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.LiteralFieldBuilder");
        elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.LiteralZalmerioConverter");
        return elem;
    }

    @Override
    public void update(ZalmerioConverter converter) {
        // Unlike the other builders, this method does not call super.update, so only the fields
        // set below change.
        if (converter == null || !(converter instanceof LiteralZalmerioConverter || converter instanceof TabZalmerioConverter)) {
            return;
        }
        id = converter.getType();
        type = converter.getType();
        if (converter instanceof LiteralZalmerioConverter) {
            LiteralZalmerioConverter literalCoverter = (LiteralZalmerioConverter) converter;
            pattern = literalCoverter.getPattern();
            zalmerioPattern = literalCoverter.getZalmerioPattern();
        } else if (converter instanceof TabZalmerioConverter) {
            TabZalmerioConverter tabLiteral = (TabZalmerioConverter) converter;
            pattern = tabLiteral.getPattern();
            zalmerioPattern = tabLiteral.getZalmerioPattern();
        }
        updatePatternRepeats();
    }

    @Override
    public void updatePattern() {
        //nothing....
    }

     public String getPatternAsStr(boolean withRepeat) {

        // A single tab or space shows as a word, and the count is added only when withRepeat is
        // set. For example, a tab repeated 3 times shows as "TAB X3".
        if (pattern.equals("\t")) {
            if (!numOfRepeats.equals("1") && withRepeat) {
                return "TAB X" + numOfRepeats;
            }
            return "TAB";

        }

        if (pattern.equals(" ")) {
            if (!numOfRepeats.equals("1") && withRepeat) {
                return "SPACE X" + numOfRepeats;
            }
            return "SPACE";

        }

        // The unescaped display form is stored back into the pattern field, not just returned. A
        // later call works on that display text.
        pattern = pattern.replaceAll("'\\{'", "{");
        pattern = pattern.replaceAll("''", "'");
        pattern = pattern.replaceAll(" ", "SPACE");
        pattern = pattern.replaceAll("\t", "TAB");
        return pattern;
    }
    
    public String getPatternAsStr() {
        return getPatternAsStr(true);
    }    
      

    @Override
    public void setPattern(String pattern) {
        
        // The parameter shadows the field, so this method changes only zalmerioPattern. For
        // example, "TAB" with numOfRepeats "3" gives {tab}{tab}{tab}.
        if (pattern.equals("TAB") || pattern.equals("{tab}")) {
            if (numOfRepeats.equals("1")) {
                zalmerioPattern = "{tab}";
                return;
            } else {

                try {
                    zalmerioPattern = "";
                    int repeats = Integer.parseInt(numOfRepeats);
                    for (int i = 0; i < repeats; i++) {
                        zalmerioPattern += "{tab}";
                    }
                } catch (Exception e) {
                    zalmerioPattern = "{tab}";
                }
            }

        } else if (pattern.equals("SPACE")) {

            if (numOfRepeats.equals("1")) {
                zalmerioPattern = " ";
                return;
            } else {
                try {
                    zalmerioPattern = "";
                    int repeats = Integer.parseInt(numOfRepeats);
                    for (int i = 0; i < repeats; i++) {
                        zalmerioPattern += " ";
                    }
                } catch (Exception e) {
                    zalmerioPattern = " ";
                }

            }


        } else {

            // Quotes are doubled before braces are wrapped, so the quotes added around "{" are not
            // doubled again. For example, "a{b" becomes a'{'b, and with a count of "2" the result
            // is a'{'ba'{'b.
            pattern = pattern.replaceAll("'", "''");
            pattern = pattern.replaceAll("\\{", "'{'");
            pattern = pattern.replaceAll("SPACE", " ");
            pattern = pattern.replaceAll("TAB", "\t");
           
            if (numOfRepeats.equals("1")) {
                zalmerioPattern = pattern;
            } else {
                try {
                    zalmerioPattern = "";
                    int repeats = Integer.parseInt(numOfRepeats);
                    for (int i = 0; i < repeats; i++) {
                        zalmerioPattern += pattern;
                    }
                } catch (Exception e) {
                    zalmerioPattern = pattern;
                }

            }
        }

        
    }

    @Override
    public void updatePatternFromMap(Map pattInfoMap) {
        super.updatePatternFromMap(pattInfoMap);
        if (pattInfoMap == null || pattInfoMap.isEmpty()) {
            return;
        }
        if (pattInfoMap.containsKey("separatorValue")) {
            String[] values = (String[]) pattInfoMap.get("separatorValue");
            pattern = (values == null || values.length == 0) ? "" : values[0];
        }
        if (pattInfoMap.containsKey("numOfRepeats")) {
            String[] values = (String[]) pattInfoMap.get("numOfRepeats");
            numOfRepeats = (values == null || values.length == 0) ? "" : values[0];
        }




        // The separator and count must both be read before this call, because setPattern uses
        // numOfRepeats. A null or empty map returns early and skips this step.
        setPattern(pattern);
    }

    /**
     * @return the numOfRepeats
     */
    public String getNumOfRepeats() {
        return numOfRepeats;
    }

    /**
     * @param numOfRepeats the numOfRepeats to set
     */
    public void setNumOfRepeats(String numOfRepeats) {
        this.numOfRepeats = numOfRepeats;
    }

    private void updatePatternRepeats() {

        if (pattern == null || pattern.length() == 0) {
            return;
        }

        // A run of spaces such as three spaces becomes pattern " " with numOfRepeats "3". Mixed
        // text such as space then tab scores -1 for both characters and leaves both fields as they
        // were.
        int repeats = getNumberOfdRepeats(" ");
        if (repeats == -1) {
            repeats = getNumberOfdRepeats("\t");
            if (repeats > 0) {
                pattern = "\t";
                numOfRepeats = String.valueOf(repeats);
            }
        } else {
            pattern = " ";
            numOfRepeats = String.valueOf(repeats);
        }
    }

    /**
     * 
     * @param sep
     * @return the number of repeats for the given separator. Negative number mean that it is not relevant
     */
    private int getNumberOfdRepeats(String sep) {
        // The count grows by one for each leading copy of sep that is stripped. Any leftover text
        // that does not start with sep gives -1.
        int result = 0;
        String value = pattern;
        while (value != null && value.length() > 0) {
            if (value.startsWith(sep)) {
                value = value.substring(sep.length(), value.length());
                result++;
            } else {
                return -1;
            }
        }
        return result;
    }


    /**
     * on top of the base comparison, requires equal patterns
     */
    @Override
    public boolean isSameField(FieldBuilder fieldToCompare) {
        boolean isSame = super.isSameField(fieldToCompare);
        if (!isSame) {
            return false;
        }
        if (fieldToCompare instanceof LiteralFieldBuilder) {
            LiteralFieldBuilder _fieldToCompare = (LiteralFieldBuilder) fieldToCompare;
            // The display strings are compared with their repeat suffix, so two tabs and three
            // tabs count as different fields.
            return this.getPatternAsStr().equals(_fieldToCompare.getPatternAsStr());
        } else {
            return false;
        }
    }
    

}
