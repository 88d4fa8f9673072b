/*
 * Holds the type-name constants that each pattern value returns from getType and that appear
 * inside its rendered braces. getRealType maps a type string to the matching constant instance.
 */
package zalmerio.eye.knowledge.log.pattern.types;

public class PatternTypes {

    public final static String LITERAL_TYPE = "literal";
    public final static String TEXT_TYPE = "text";
    public final static String STRING_TYPE = "string";
    public final static String DATE_TYPE = "date";
    public final static String TIMESTAMP_TYPE = "timestamp";
    public final static String NUMBER_TYPE = "number";
    public final static String TAB_TYPE = "tab";
    public final static String PRIORITY_TYPE = "priority";
    public final static String BLOCK_TYPE = "block";
    public final static String IP_TYPE = "ip";

    /**
     * Returns the shared constant for the known names that are checked. Any other string,
     * including the timestamp and block names, comes back unchanged, and null passes through. The
     * result always equals the input. What changes is identity: a newly built "date" string comes
     * back as the DATE_TYPE instance itself.
     */
    public static String getRealType(String type) {
        if (type == null) {
            return type;
        }
        if (type.equals(LITERAL_TYPE)) {
            return LITERAL_TYPE;
        } else if (type.equals(TEXT_TYPE)) {
            return TEXT_TYPE;
        } else if (type.equals(STRING_TYPE)) {
            return STRING_TYPE;
        } else if (type.equals(DATE_TYPE)) {
            return DATE_TYPE;
        } else if (type.equals(NUMBER_TYPE)) {
            return NUMBER_TYPE;
        } else if (type.equals(TAB_TYPE)) {
            return TAB_TYPE;
        } else if (type.equals(PRIORITY_TYPE)) {
            return PRIORITY_TYPE;
        } else if (type.equals(IP_TYPE)) {
            return IP_TYPE;
        }
        return type;
    }
}
