/*
 * Runs remote log synchronization on each scheduled trigger by delegating to the shared
 * ProxyLogsManager instance.
 */
package zalmerio.eye.scheduler.ui;

import org.w3c.dom.Element;

import zalmerio.eye.remote.ProxyLogsManager;
import zalmerio.eye.scheduler.XpoJob;

public class RemoteLogSynConfJob extends XpoJob {

  @Override
  public void execute() {
    ProxyLogsManager.getInstance().remoteLogSyncTask();
  }

  /**
   * Takes no settings, so any job tag element passed in is ignored.
   */
  @Override
  public void setConfiguration(Element config) {

  }

}
