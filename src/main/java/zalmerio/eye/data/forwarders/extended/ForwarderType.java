/*
 * Distinguishes ad hoc forwarders from the default kind, stored by constant name.
 */
package zalmerio.eye.data.forwarders.extended;

public enum ForwarderType
{
	AD_HOC,
	DEFAULT;

}
