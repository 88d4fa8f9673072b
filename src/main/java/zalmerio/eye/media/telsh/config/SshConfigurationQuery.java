/*
 * Holds the criteria SshConfigurationManager uses to choose configuration layers: short and full
 * OS type, host, username and less version, all mutable fields. The static factory fills only the
 * host and the full OS type, taking the latter from the captured output of the uname command. The
 * manager's builder fills the other fields from a session object.
 */
package zalmerio.eye.media.telsh.config;

import zalmerio.eye.automation.tasks.exe.ExeTask;

public class SshConfigurationQuery {
    
    private String shortOsType = null;
    private String fullOsType = null;
    private String host = null;
    private String username = null;
    private String lessVersion;
    
    /**
     * Runs uname through ExeTask with its output captured and not written to events. The query is
     * returned even if the output is null.
     */
    public static SshConfigurationQuery createSshConfigurationQuery(String host) {
        // Get full ssh os type
        ExeTask exec = new ExeTask(true);
        String cmd = "uname";
        exec.setExePath(cmd);
        exec.setRetriveOutput(true);
        exec.setWriteToEvent(false);
        exec.executeExe();
        String osType = exec.getOutput();
        // Strips one trailing newline, so "Linux\n" becomes "Linux", which the manager then
        // lowercases to the os/linux/ directory.
        if (osType != null && osType.endsWith("\n")) {
            osType = osType.substring(0, osType.length() - 1);
        }
      
        SshConfigurationQuery sshConfigurationQuery = new SshConfigurationQuery();
        sshConfigurationQuery.setHost(host);
        sshConfigurationQuery.setFullOsType(osType);
        return sshConfigurationQuery;
    }
    
    public String getShortOsType() {
        return shortOsType;
    }
    
    public void setShortOsType(String shortOsType) {
        this.shortOsType = shortOsType;
    }
    
    public String getFullOsType() {
        return fullOsType;
    }
    
    public void setFullOsType(String fullOsType) {
        this.fullOsType = fullOsType;
    }
    
    public String getHost() {
        return host;
    }
    
    public void setHost(String host) {
        this.host = host;
    }
    
    public String getUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }

    public String getLessVersion() {
        return lessVersion;
    }
    
    public void setLessVersion(String lessVersion) {
        this.lessVersion = lessVersion;
    }
    
    @Override
    public String toString() {
        // Null fields print as empty strings, so the output keeps the same five labels whatever is
        // set.
        StringBuffer sb = new StringBuffer();
        sb.append("shortOsType = ");
        sb.append(shortOsType == null ? "" : shortOsType);
        sb.append(", fullOsType = ");
        sb.append(fullOsType == null ? "" : fullOsType);
        sb.append(", host = ");
        sb.append(host == null ? "" : host);
        sb.append(", username = ");
        sb.append(username == null ? "" : username);
        sb.append(", lessVersion = ");
        sb.append(lessVersion == null ? "" : lessVersion);
        return sb.toString();
    }
}
