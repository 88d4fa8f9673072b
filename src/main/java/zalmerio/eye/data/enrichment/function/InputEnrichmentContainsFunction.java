/*
 * Input filter that accepts data whose text contains configured substrings. init takes one or two
 * options: keys joined by "#_#", and an optional operator. Only "and" requires every key; any
 * other operator falls back to "or". keys is set only in init, so init must run before
 * isInputValid.
 */
package zalmerio.eye.data.enrichment.function;

import zalmerio.eye.util.ZalmerioUtil;

public class InputEnrichmentContainsFunction extends InputEnrichmentFunction {
    public static final String OR = "or";
    public static final String AND = "and";

    protected String[] keys;
    protected String operator = OR;

    @Override
    public void init(String[] options) throws Exception {
        super.init(options);
        // Exactly one or two options are accepted.
        if (options == null || options.length <= 0 || options.length >= 3) {
            throw new IllegalArgumentException("Invalid number of arguments for audity contains function output");
        }
        keys = ZalmerioUtil.split(options[0], "#_#");
        if (options.length == 2) {
            operator = getValidOperator(options[1]);
        }
    }

    @Override
    public boolean isInputValid(Object data) {
        if (data == null) {
            return false;
        }
        // Example with keys ["err","warn"]: "or" accepts "warning", while "and" rejects it because
        // "err" is absent. With no keys at all, "or" gives false and "and" gives true.
        if (OR.equals(this.operator)) {
            for (String key : keys) {
                String dataStr = data.toString();
                if (dataStr.contains(key)) {
                    return true;
                }
            }
            return false;
        } else { // AND
            for (String key : keys) {
                String dataStr = data.toString();
                if (!dataStr.contains(key)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The comparison is case-sensitive, so "AND" or null yields "or".
     */
    public String getValidOperator(String sep) {
        String validOperator = OR;
        if (AND.equals(sep)) {
            validOperator = AND;
        }

        return validOperator;
    }

}
