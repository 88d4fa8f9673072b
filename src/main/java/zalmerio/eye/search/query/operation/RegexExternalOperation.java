/*
 * Parses a regex operator whose data is a parenthesised pattern followed by an optional column
 * list. It builds a RegexExternalFunction from that pattern, the configured extra columns and the
 * parsed columns. updateData must run first, since it sets regex and operationColumns, which
 * createSearchDataComputationFunction reads.
 */
package zalmerio.eye.search.query.operation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.RegexExternalFunction;
import zalmerio.eye.util.StringUtil;

public class RegexExternalOperation extends ListSearchComputationOperation {

	private static final long serialVersionUID = -7395684084650005559L;
	
	/**
	 * Both groups are greedy: for "(a(b)c) col1, col2" group 1 is "a(b)c" and group 2 is " col1,
	 * col2"; find() also lets text precede the first parenthesis.
	 */
	protected static Pattern regexPattern = Pattern.compile("\\((.*)\\)(.*)");
	/**
	 * Read from configuration once per instance, falling back to a default list when the property
	 * is absent.
	 */
	protected String extraCols = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.extFunc.regex.extraCols", "ext.server, ext.apptag, ext.log, ext.folder");
	protected String regex;
	
	@Override
	public void updateData() throws Exception {
		if((operationData != null) && (operationData.length() != 0)){					
			operationData = operationData.trim();
			Matcher matcher = regexPattern.matcher(operationData);
			String inputCols = "";
			if(matcher.find()) {
				int groupCount = matcher.groupCount();
				if(groupCount > 0) {
					regex = matcher.group(1);
				}
				
				if(groupCount > 1) {
					String colsGroup = matcher.group(2);
					if(StringUtil.isTrimmedNotEmpty(colsGroup)) {
						inputCols = colsGroup.trim();
					}
				}	
			} else {
				throw new Exception(getOperationTerm() + " operator missing regex");
			}
			
			// An empty string is passed when nothing but blanks follows the pattern.
			parseColumnNames(inputCols);
		}else{
			throw new Exception(getOperationTerm() + " operator missing regex");
		}
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		RegexExternalFunction result = new RegexExternalFunction(regex, extraCols);
		SearchComputationColumnInfo []columnsGroup = getOperationColumns();
		
		// Columns are set only when some were parsed, and init runs afterwards so it sees them.
		if((columnsGroup != null) && (columnsGroup.length > 0) ){
			result.setColumns(columnsGroup);
		}
		result.init();
		return result;
	}
}
