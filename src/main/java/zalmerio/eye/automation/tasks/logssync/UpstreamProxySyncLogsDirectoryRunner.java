/*
 * Subclass of ProxySyncLogsDirectoryRunner that declares no members of its own.
 */
package zalmerio.eye.automation.tasks.logssync;

public class UpstreamProxySyncLogsDirectoryRunner extends ProxySyncLogsDirectoryRunner {
}
