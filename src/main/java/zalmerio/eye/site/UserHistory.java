/*
 * Maps a log id to a temporary directory path; an unknown id gives an empty string instead of
 * null.
 */
package zalmerio.eye.site;

import java.util.HashMap;

public class UserHistory {
    
    HashMap dirMap;
    
    public UserHistory() {
        dirMap = new HashMap();
    }
    
    public void setTempDirInEnv(String logId, String tempDir) {
        dirMap.put(logId, tempDir);
    }
    
    public String getTempDirFromEnv(String logId) {
        String result = (String) dirMap.get(logId);
        if (result != null) {
            return result;
        }
        return "";
    } 
}
