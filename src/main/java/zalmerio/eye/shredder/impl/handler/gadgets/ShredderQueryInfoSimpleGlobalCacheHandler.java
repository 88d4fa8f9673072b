package zalmerio.eye.shredder.impl.handler.gadgets;

import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoDelegateHandler;

/**
 * Globalcache of Simple and Complex  analitics information
 * which uses  to build Gadgets information
 */
public class ShredderQueryInfoSimpleGlobalCacheHandler extends ShredderQueryInfoDelegateHandler {

}
