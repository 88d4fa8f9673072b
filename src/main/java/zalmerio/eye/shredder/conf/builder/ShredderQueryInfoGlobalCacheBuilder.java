/*
 * Runs the inherited search-data build unchanged, but tags requests with source type
 * "Global_Cache" instead of "Gadget" and creates global-cache info classes. The search data
 * request must be set through the inherited setter before build is called.
 */
package zalmerio.eye.shredder.conf.builder;

import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.shredder.conf.query.gadgets.ShredderQueryAbstractSearchDataInfo;
import zalmerio.eye.shredder.conf.query.gadgets.ShredderQueryComplexGlobalCacheInfo;
import zalmerio.eye.shredder.conf.query.gadgets.ShredderQueryGlobalCacheInfo;
import zalmerio.eye.shredder.conf.query.gadgets.ShredderQuerySimpleGlobalCacheInfo;

public class ShredderQueryInfoGlobalCacheBuilder extends ShredderQueryInfoSearchDataBuilder {

    @Override
    public void build() {
        super.build();
    }

    @Override
    protected String getSourceType() {
        return "Global_Cache";
    }


    @Override
    protected ShredderQueryAbstractSearchDataInfo createCurrentShredderQueryInfo(SearchQueryParseResponse response) {
        ComplexSearchQuery complexQuery = response.getComplexQuery();
        ShredderQueryAbstractSearchDataInfo currGadgetsInfo;
        if (complexQuery != null) {
            if (complexQuery.isComplexQuery()) {
                currGadgetsInfo = new ShredderQueryComplexGlobalCacheInfo();
            } else {
                currGadgetsInfo = new ShredderQuerySimpleGlobalCacheInfo();
            }
        } else {
            currGadgetsInfo = new ShredderQueryGlobalCacheInfo();
        }
        return currGadgetsInfo;
    }
}
