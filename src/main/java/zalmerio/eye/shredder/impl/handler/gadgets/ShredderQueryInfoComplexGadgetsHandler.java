package zalmerio.eye.shredder.impl.handler.gadgets;

import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoDelegateHandler;

/**
 * Gadgets builder of Complex  analitics information
 * based on cache of Complex analitics information
 */
public class ShredderQueryInfoComplexGadgetsHandler extends ShredderQueryInfoDelegateHandler {

}
