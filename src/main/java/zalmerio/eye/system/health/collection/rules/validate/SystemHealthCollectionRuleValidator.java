/*
 * Base type for collection rule validators, mapping each request to a result.
 */
package zalmerio.eye.system.health.collection.rules.validate;

public abstract class SystemHealthCollectionRuleValidator
{
	public abstract SystemHealthCollectionRuleValidationResult validate(SystemHealthCollectionRuleValidationRequest request);

}
