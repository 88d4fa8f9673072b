package zalmerio.logic.rules;

/**
 * <p>
 * Title: LogicRuleCollections
 * </p>
 * 
 */
public abstract class LogicRuleCollections extends RuleCollections {
}
