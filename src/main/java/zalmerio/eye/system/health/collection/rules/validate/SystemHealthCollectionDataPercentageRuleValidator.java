/*
 * Validator for data-percentage collection rules; its validate override returns null for every
 * request, whatever it contains.
 */
package zalmerio.eye.system.health.collection.rules.validate;

public class SystemHealthCollectionDataPercentageRuleValidator extends SystemHealthCollectionRuleValidator
{
	@Override
	public SystemHealthCollectionRuleValidationResult validate(SystemHealthCollectionRuleValidationRequest request)
	{
		return null;
	}


}
