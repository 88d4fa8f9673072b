package zalmerio.eye.shredder.conf.query.gadgets;

/**
 * Class to use for non-complex queries
 *
 *
 */
public class ShredderQueryAbstractSimpleGadgetsInfo  extends ShredderQueryGadgetsInfo {

}
