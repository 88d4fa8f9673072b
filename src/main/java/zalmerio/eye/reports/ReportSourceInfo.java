/*
 * Describes where a report's data came from, with a path, account and host, plus a list of further
 * source infos, and renders them as one line of text. equals and hashCode both use getAsString. So
 * two infos with the same path, account name and external list are equal even when accountId,
 * hostName or hasDate differ. addExtenralReportSourceInfo relies on this equality to skip
 * duplicates.
 */
package zalmerio.eye.reports;

import java.util.ArrayList;
import java.util.List;

public class ReportSourceInfo {
    protected String path;
    protected String accountId;
    protected String accountName;
    protected String hostName;
    protected boolean hasDate = true;
    protected List externalReportSourceInfos = new ArrayList();

    public ReportSourceInfo(){
        
    }

    /**
     * Copies path, account name, hasDate and a new list holding the same external elements;
     * accountId and hostName are not copied. A null argument leaves the defaults.
     */
    public ReportSourceInfo(ReportSourceInfo reportSourceInfo) {
        if (reportSourceInfo != null){
            this.setPath(reportSourceInfo.getPath());
            this.setAccountName(reportSourceInfo.getAccountName());
            this.setHasDate(reportSourceInfo.isHasDate());
            this.setExternalReportSourceInfos(new ArrayList(reportSourceInfo.getExternalReportSourceInfos()));
        }
    }
    
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
    
    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
    
    public boolean isHasDate() {
        return hasDate;
    }

    public void setHasDate(boolean hasDate) {
        this.hasDate = hasDate;
    }

    public List getExternalReportSourceInfos() {
        return externalReportSourceInfos;
    }

    public void setExternalReportSourceInfos(List externalReportSourceInfos) {
        this.externalReportSourceInfos = externalReportSourceInfos;
    }
    
    /**
     * contains compares by getAsString through equals, so an entry with the same rendered text is
     * treated as already present.
     */
    public void addExtenralReportSourceInfo(ReportSourceInfo reportSourceInfo){
        if (!externalReportSourceInfos.contains(reportSourceInfo))
            externalReportSourceInfos.add(reportSourceInfo);
    }
    
    /**
     * Account and external sources are appended only after a non-empty path, so an info without a
     * path renders as "". For example, path "/logs", account "ops" and one external "/var/x" give
     * "/logs on ops, /var/x"; externals render recursively.
     */
    public String getAsString(){
        StringBuffer buffer = new StringBuffer();
        if (path != null && path.length() > 0)
            buffer.append(path);
        if (buffer.length() > 0 && accountName != null && accountName.length() > 0){
            buffer.append(" on ");
            buffer.append(accountName);
        }
        if (buffer.length() > 0 && this.externalReportSourceInfos.size() > 0){
            ReportSourceInfo reportSourceInfo = null;
            for (int i = 0; i < this.externalReportSourceInfos.size(); i++){
                reportSourceInfo = (ReportSourceInfo)this.externalReportSourceInfos.get(i);
                buffer.append(", ");
                buffer.append(reportSourceInfo.getAsString());
            }
        }
        return buffer.toString();
    }
    
    public boolean equals(Object o){
        if (! (o instanceof ReportSourceInfo))
            return false;
        ReportSourceInfo other = (ReportSourceInfo)o;
        return this.getAsString().equals(other.getAsString());
    }
    
    public int hashCode(){
        return this.getAsString().hashCode();
    }
}
