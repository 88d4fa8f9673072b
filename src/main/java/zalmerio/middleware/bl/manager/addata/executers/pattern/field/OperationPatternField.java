package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

/**
 * pattern field of the "eoe" and "eol" types.
 */
public class OperationPatternField extends PatternField {

}
