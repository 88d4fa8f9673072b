package zalmerio.eye.shredder.conf.query.gadgets;

/**
 * Class to use for complex queries
 *
 *
 */
public class ShredderQueryAbstractComplexGadgetsInfo  extends ShredderQueryGadgetsInfo {

}
