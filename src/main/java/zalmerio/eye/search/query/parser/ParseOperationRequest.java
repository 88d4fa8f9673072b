/*
 * Carries the parsing info through the parsers to each created operation; Lombok generates
 * accessors.
 */
package zalmerio.eye.search.query.parser;

import lombok.Data;

@Data
public class ParseOperationRequest {
    protected DataSearchQueryParsingInfo parsingInfo;
}
