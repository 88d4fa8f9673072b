/*
 * Extracts the distinct column references from a text with a shared pattern. Backslash-escaped
 * spaces are replaced by a marker before matching and restored in each match. Each new column name
 * is parsed into a column info object, kept in order of first appearance, and null text gives an
 * empty list.
 */
package zalmerio.eye.search.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;

public class ComplexSearchHelper {

    private static final Pattern SPACE_PATTERN = Pattern.compile("\\*SPACE\\*");
    private static final Pattern BACKSLASH_PATTERN = Pattern.compile("(\\\\ )");

    public static final String EXTRA_COLUMNS_META_QUERY_SEPARATOR = "_";

    public static List<SearchComputationColumnInfo> getSearchComputationColumns(String txt) throws Exception {
        ArrayList<SearchComputationColumnInfo> list = new ArrayList<SearchComputationColumnInfo>();
        if (txt == null)
            return list;
        // Each backslash-space pair becomes the *SPACE* marker here and is turned back into a
        // plain space in each matched column, so "a\ b" is reported as "a b".
        txt = BACKSLASH_PATTERN.matcher(txt).replaceAll("*SPACE*");

        Matcher m = SearchConstants.VARIABLES_COLUMNS_PATTERN.matcher(txt);
        HashSet<String> set = new HashSet<String>();

        while (m.find()) {
            // A match whose first group did not take part gives null and is skipped.
            String column = m.group(1);
            if (column == null)
                continue;

            column = ComplexSearchHelper.SPACE_PATTERN.matcher(column).replaceAll(" ");

            // Duplicates are judged after the marker is restored, so a column that appears twice
            // yields one info object, kept at its first position.
            if (set.contains(column))
                continue;

            SearchComputationColumnInfo colInfo = new SearchComputationColumnInfo();
            colInfo.parseColumnInfo(column, null);
            list.add(colInfo);

            set.add(column);
        }

        return list;
    }

}
