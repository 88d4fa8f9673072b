/*
 * The three deploy states; the roll-up code treats a null status the same as NOT_INIT.
 */
package zalmerio.eye.apps.deploy.status;

public enum AppDeployStatusType
{
	NOT_INIT, PARTIAL, COMPLETED;
}
