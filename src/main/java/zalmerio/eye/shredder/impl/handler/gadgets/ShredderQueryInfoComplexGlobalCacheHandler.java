package zalmerio.eye.shredder.impl.handler.gadgets;

import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoDelegateHandler;

/**
 * Global cache handler of Complex analitics information
 */
public class ShredderQueryInfoComplexGlobalCacheHandler extends ShredderQueryInfoDelegateHandler {

}
