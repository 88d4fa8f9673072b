/*
 * Operations on one syslog action, with string constants naming four action kinds.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

public interface SyslogAction
{
  String LOG_TO_FILE_ACTION_TYPE = "LogToFile";
  String LOG_TO_PIPE_ACTION_TYPE = "LogToPipe";
  String LOG_TO_REMOTE_ACTION_TYPE = "RemoteLogging";
  String LOG_TO_USERS_SCREEN_ACTION_TYPE = "LogToUsersScreen";

  void save();
  void delete();
  String getSummary();
  String getShortSummary();
  String getValue();
  String getKey();
  String getType();
}
