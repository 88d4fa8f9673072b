package zalmerio.eye.shredder.impl.handler.gadgets;

import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoDelegateHandler;

/**
 * Gadgets builder of Simple and Complex analitics information
 * based on cache of Simple  analitics information
 */
public class ShredderQueryInfoSimpleGadgetsHandler extends ShredderQueryInfoDelegateHandler {

}
