/*
 * Configurable factory that creates a Validator from security info and describes itself with an
 * id, name, description and group.
 */
package zalmerio.eye.jaas;

public interface ValidatorFactory extends SecurityFactoryConfiguration {
	public static final String VALIDATOR_FACTORY_TAG = "ValidatorFactory";

	Validator createValidator(SecurityInfo info) throws Exception;

	String getId();

	String getName();

	String getDesc();

	String getGroup();
}
