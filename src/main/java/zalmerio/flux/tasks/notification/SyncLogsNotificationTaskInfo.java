package zalmerio.flux.tasks.notification;

import java.io.Serializable;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * Information object for task details. The information set here will be set as task parameters in task notifications.
 */
@Getter
@Setter
@RequiredArgsConstructor
public class SyncLogsNotificationTaskInfo implements Serializable {

  /**
   * Only taskName is a constructor argument; the other fields stay null until set, and null values
   * become empty strings when copied into task data.
   */
  private static final long serialVersionUID = 507740262032678843L;
  
  /**
   * Sync task name
   */
  @NonNull
  protected String taskName;

  /**
   * Name of host
   */
  protected String hostName = null;

  /**
   * Target key for log files
   */
  protected String targetKey = null;

  /**
   * Target repository path for log files
   */
  protected String targetRepositoryPath = null;


}
