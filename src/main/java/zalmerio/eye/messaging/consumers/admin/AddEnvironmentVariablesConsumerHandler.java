/*
 * Applies an admin message that adds environment variable tables from attached files and single or
 * listed key/value parameters to the shared environment manager. Each attached file is loaded into
 * a table. A table whose name is new is registered as it is. A table whose name already exists is
 * cloned, merged only when overwrite is set, and registered again. Loose parameters are then added
 * from either a single key/value pair or two separator-delimited lists.
 */
package zalmerio.eye.messaging.consumers.admin;

import java.io.File;
import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.config.env.ZalmerioMemoryEnvironment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.util.ZalmerioUtil;

public class AddEnvironmentVariablesConsumerHandler extends ZalmerioMessageConsumerHandler {
  
  public void messageArrived(ZalmeRioMessage message) {
    if(!verify(message,"envVars")) return;
    
    String key       = message.getProperties().getProperty("key");
    String value     = message.getProperties().getProperty("value");
    String keysList  = message.getProperties().getProperty("keysList");
    String valuesList = message.getProperties().getProperty("valuesList");
    String separator = message.getProperties().getProperty("separator");
    // A missing or empty separator falls back to "*;*" for splitting keysList and valuesList.
    if(separator == null || separator.length() == 0) {
      separator = "*;*";
    }
    // Both flags default to false; system is used only as the second argument when merged rows are
    // added.
    boolean overwrite = message.getProperty("overwrite",false);
    boolean system    = message.getProperty("system",false);

    ZalmerioEnvironmentManager envMgr = ZalmerioEnvironmentManager.getInstance();
    File[] files = message.getAttachedFiles();
    if(files != null) {
      // One loader instance serves every attached file, and files whose table loads as null are
      // skipped.
      ZalmerioMemoryEnvironment zalmerioMemoryEnvironment = new ZalmerioMemoryEnvironment();
      for(int i=0; i<files.length; i++) {
        File file = files[i];
        ZalmerioMemoryEnvironment.EnvironmentVariablesTable environmentTable = zalmerioMemoryEnvironment.loadEnvironmentVariablesTable(file, false);
        if(environmentTable != null) {
          String tableName = environmentTable.getName();
          ZalmerioMemoryEnvironment.EnvironmentVariablesTable currTable = envMgr.getEnvironmentVariablesTable(tableName);
          
          // Rows are merged into a clone of the registered table, and that clone is then
          // registered, rather than adding rows straight to the fetched instance.
          if(currTable != null) {
            try {
              currTable = (ZalmerioMemoryEnvironment.EnvironmentVariablesTable)currTable.clone();
            } catch (CloneNotSupportedException e) {
              log.error("Failed to clone environment variables table "+tableName, e);
            }
          }
          
          if(currTable == null) {
            envMgr.addEnvironmentVariablesTable(environmentTable);
          } else {
            // Without overwrite an existing table keeps its own properties and rows, but the clone
            // is still passed to addEnvironmentVariablesTable.
            if(overwrite) {
              currTable.updateTableProperties(environmentTable);
              List<ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow> rows = environmentTable.getRows();
              if(rows != null) {
                for(int j=0; j<rows.size(); j++) {
                  ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow row = rows.get(j);
                  currTable.addRow(row, system);
                }
              }
            }
            envMgr.addEnvironmentVariablesTable(currTable);
          }
        }
      }
    }

    try {
      // A non-empty single key and value take precedence, and the lists are read only when either
      // of them is missing or empty.
      if(key != null && key.length() > 0 && value != null && value.length() > 0) {
        envMgr.addEnvParam(key, value);
      } else if(keysList != null && keysList.length() > 0 && valuesList != null && valuesList.length() > 0) {
        String[] keys = ZalmerioUtil.split(keysList, separator);
        String[] values = ZalmerioUtil.split(valuesList, separator);
        // Counts must match: for example, 2 keys and 3 values add nothing and raise no error.
        if(keys.length == values.length) {
          for(int i=0; i<keys.length; i++) {
            envMgr.addEnvParam(keys[i], values[i]);
          }
        }
      }
    } catch (Exception e) {
      log.error("Failed to create log collection policy for message "+getErrorProperties(message), e);
      responseMessage.setError("Failed to create log collection policy for message "+getErrorProperties(message), e);
    }
  }
}
