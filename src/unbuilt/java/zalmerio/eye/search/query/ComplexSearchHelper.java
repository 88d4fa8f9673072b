/*
 * Collects the distinct column descriptors referenced in a text, as matched by
 * SearchConstants.VARIABLES_COLUMNS_PATTERN, keeping the order of their first appearance; null
 * text gives an empty list.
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
	public static List<SearchComputationColumnInfo> getSearchComputationColumns(String txt) throws Exception {
		ArrayList<SearchComputationColumnInfo> result = new ArrayList<SearchComputationColumnInfo>();
		
		if (txt == null){
			return result;
		}
		// A backslash-escaped space is hidden as a placeholder so the column pattern does not stop
		// at it, and each column then gets its space back: "a\ b" becomes "a*SPACE*b", which
		// becomes column "a b".
		txt = BACKSLASH_PATTERN.matcher(txt).replaceAll("*SPACE*");
		
		Matcher m = SearchConstants.VARIABLES_COLUMNS_PATTERN.matcher(txt);
		HashSet<String> aliases = new HashSet<String>();
		while(m.find()){
			String column = m.group(1);
			if (column == null){
				continue;
			}
			column = SPACE_PATTERN.matcher(column).replaceAll(" ");

			// Duplicates are detected on the restored column text, so only the first occurrence is
			// parsed and added.
			if (aliases.contains(column)){
				continue;
			}
			SearchComputationColumnInfo colInfo = new SearchComputationColumnInfo();
			colInfo.parseColumnInfo(column,null);
			
			result.add(colInfo);
			
			aliases.add(column);
		}
		return result;
	}
}
