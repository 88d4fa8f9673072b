/*
 * Empty configuration type handed to alert handlers; declares no settings.
 */
package zalmerio.eye.system.alerts;

public class SystemAlertsHandlerConfiguration {
}
