package zalmerio.common.assets;

/**
 * The main type of a system an asset represents, can be a component in the
 * config, a running service in the system or an infra system configuration
 * 
 *
 */
public enum AssetSystemType
{
	/**
	 * Used by AssetFilter system-type criteria; constants are compared by reference.
	 */
	DEFINITION,

	COMPONENT,

	SERVICE,

	INFRA
}
