/*
 * Holds the set of query sources and a simple filter string used during parsing; Lombok generates
 * accessors and both constructors, and builder() returns a separately defined builder.
 */
package zalmerio.eye.search.query.parser;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import zalmerio.eye.search.query.parser.autocomplete.DataSearchQueryParsingInfoBuilder;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DataSearchQueryParsingInfo {
    protected Set<String> sources;
    protected String simpleFilter;

    public static DataSearchQueryParsingInfoBuilder builder() {
        return new DataSearchQueryParsingInfoBuilder();
    }
}
