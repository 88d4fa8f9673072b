/*
 * Clears the graph cache for the cache types a message selects. Each CacheType constant whose name
 * is a message property set to the string "true" is collected, and the whole set is handed to
 * GraphUtil in one call.
 */
package zalmerio.eye.messaging.consumers.data;

import com.zalmerio.graph.enums.CacheType;

import java.util.Collection;
import java.util.HashSet;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

/**
 * Clears/resets the graphs cache data for one or more cache types
 *
 */
public class ClearGraphCacheConsumerHandler extends ZalmerioMessageConsumerHandler {

    @Override
    public void messageArrived(ZalmeRioMessage message) {
        Collection<CacheType> cacheTypes = new HashSet<>();
        for (CacheType cacheType : CacheType.values()) {
            if ("true".equals(message.getProperty(cacheType.name()))) {
                cacheTypes.add(cacheType);
            }
        }
        
        GraphUtil.clearGraphCache(cacheTypes);
    }
}
