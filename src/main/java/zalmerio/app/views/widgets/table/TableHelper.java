/*
 * Counts the lines of a string by splitting on the platform line separator; empty lines are not
 * counted.
 */
package zalmerio.app.views.widgets.table;

import java.util.StringTokenizer;

public class TableHelper {

    public static final String sep = System.getProperty("line.separator");

    protected static int getLinesCount(String str) {

        StringTokenizer tokens = new StringTokenizer(str, sep);

        return (tokens.countTokens());
    }


}
