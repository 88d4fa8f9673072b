/*
 * Contract for components that perform one security-provider action when handle() is called.
 */
package zalmerio.eye.security.providers;

public interface SecurityProviderHandler {

    void handle();
}
