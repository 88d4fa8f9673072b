/*
 * Fixed keyword and operator strings in four groups: one start keyword, two joiners, one end
 * keyword, and seven column operators such as =, >= and BETWEEN.
 */
package zalmerio.eye.search.query.parser.autocomplete;

public class AutoCompleteQueryConstants {
	public static final String[] startSyntax = new String[] {
		"NOT"
	};
	
	public static final String[] middleSyntax = new String[] {
		"AND",
		"OR"
	};
	
	public static final String[] endSyntax = new String[] {
		"IN"
	};
	
	public static final String[] columnSyntax = new String[] {
		"=",
		">",
		">=",
		"<",
		"<=",
		"CONTAINS",
		"BETWEEN"
	};
}
