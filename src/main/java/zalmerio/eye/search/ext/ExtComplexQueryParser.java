/*
 * Turns a query string into computation queries in two inherited steps: it splits the text into
 * blocks, then builds the query list from those blocks. Null or empty input, a block syntax error,
 * an empty block list or a build syntax error each give null, and both syntax errors are logged
 * rather than thrown.
 */
package zalmerio.eye.search.ext;

import java.util.List;

import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.parser.AbstractComplexQueryParser;
import zalmerio.eye.search.query.parser.ComplexQueryFilterParseException;

public class ExtComplexQueryParser extends AbstractComplexQueryParser {

    @Override
    public List<ComputationComplexQuery> parseComputationsQueries(String query) throws Exception {
        if (query == null || query.length() == 0) return null;

        List<String> list = null;
        List<ComputationComplexQuery> result = null;

        try {
            list = parseComplexQueryToBlocks(query);
        } catch (ComplexQueryFilterParseException e) {
            log.error("parseComplexQueryToBlocks syntax error " + query, e);
            return null;
        }

        if (list.size() > 0) {
            try {
                result = createComputationsQueries(list);
            } catch (ComplexQueryFilterParseException e) {
                log.error("complex syntax error ", e);
            }
        }

        return result;
    }


}
