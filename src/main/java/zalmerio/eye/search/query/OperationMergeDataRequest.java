/*
 * Carries a map from real names to shown names; Lombok generates its accessors.
 */
package zalmerio.eye.search.query;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OperationMergeDataRequest {
    protected Map<String, String> realNameToShowName;
}
