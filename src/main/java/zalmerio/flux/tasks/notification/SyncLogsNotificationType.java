package zalmerio.flux.tasks.notification;

/**
 * Class for hold different types of notifications that can be used for the different sync logs tasks.
 */
public enum SyncLogsNotificationType
{
  /**
   * Supports for all types.
   */
  ALL,
  /**
   * New file notification.
   */
  FILE_NEW,
  /**
   * Update file notification.
   */
  FILE_UPDATE,
  /**
   * Delete file notification.
   */
  FILE_DELETE,
  /**
   * File write finished notification .
   */
  FILE_WRITE_FINISHED,
  /**
   * File completion notification.
   */
  FILE_COMPLETED,
  /**
   * Failed to write file notification.
   */
  FILE_WRITE_FAILURE,
  /**
   * Failed to read file notification.
   */
  FILE_READ_FAILURE,
  /**
   * Task completion notification.
   */
  TASK_COMPLETED,
  /**
   * Task canceled notification.
   */
  TASK_CANCELED,
  /**
   * Task failure notification.
   */
  TASK_FAILED,
  /**
   * Task completion with errors notification.
   */
  TASK_COMPLETED_WITH_ERROR;
}
