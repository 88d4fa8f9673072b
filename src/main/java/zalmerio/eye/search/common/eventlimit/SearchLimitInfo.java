/*
 * Mutable limit settings for a search: DefaultSearchEventLimiter reads maxNumOfEvents and writes
 * the truncation endTime here. Because both fields are primitives, clone yields a fully
 * independent copy.
 */
package zalmerio.eye.search.common.eventlimit;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SearchLimitInfo  implements Cloneable {

    protected long maxNumOfEvents;
    protected long endTime;

    @Override
    public SearchLimitInfo clone () {
        try{
            return (SearchLimitInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached in practice, because the class implements Cloneable.
            throw new AssertionError();
        }
    }
}
