/*
 * Parses a query string in two stages, first into blocks and then into computation queries; it
 * returns null for null or empty input, for a block syntax error, for an empty block list, and,
 * after logging, when the second stage fails.
 */
package zalmerio.eye.search.ext;

import java.util.List;

import zalmerio.eye.search.query.parser.AbstractComplexQueryParser;
import zalmerio.eye.search.query.parser.ComplexQueryFilterParseException;

public class ExtComplexQueryParser extends AbstractComplexQueryParser {
	public List parseComputationsQueries(String complexQueryString) throws Exception{
		if (complexQueryString == null || complexQueryString.length() == 0){
			return null;
		}
		
		List queries = null;
		List computationQueries = null;
		
		try {
			queries = parseComplexQueryToBlocks(complexQueryString);
		} catch (ComplexQueryFilterParseException e)
		{
			log.error("parseComplexQueryToBlocks syntax error "+complexQueryString,e);
			return null;
		}
		
		if (queries.size() > 0){
			try {
				computationQueries = createComputationsQueries(queries);
			} catch (ComplexQueryFilterParseException e) {
				log.error("complex syntax error ", e);
			}
		}
		
		return computationQueries;
	}

}
