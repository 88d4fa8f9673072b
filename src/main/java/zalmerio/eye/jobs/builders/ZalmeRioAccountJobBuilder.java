/*
 * Turns an account id, and optionally a preloaded Account, into a queue job whose details carry
 * the account id and task class key for ZalmeRioAccountJobExecuter to read. The setters fill the
 * fields first. Then createZalmeRioQueueJob validates them, fills a ZalmeRioQueueJobDetails, wraps
 * it in a ZalmeRioQueueJob and applies the inherited job defaults.
 */
package zalmerio.eye.jobs.builders;

import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioAccountJobExecuter;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;

/**
 * Builds a queue job that runs an account task through ZalmeRioAccountJobExecuter; accountId must be
 * set before createZalmeRioQueueJob is called.
 */
public class ZalmeRioAccountJobBuilder extends ZalmeRioJobBuilder{
    
    protected String accountId;
    protected Account account;
    protected String taskClassKey;
    
    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
        
        if ((accountId == null)||(accountId.length() == 0)){
            throw new IllegalArgumentException("No account id was supplied");
        }
        // A preset account is used as it is, even if its own id differs from accountId. Only when
        // none is set is the id looked up in the AddressBook singleton, and a failed lookup ends
        // in the exception below.
        Account account = (this.account != null )?this.account: AddressBook.getInstance().getAccountById(accountId);
        if (account == null){
            throw new IllegalArgumentException("No account exists for  id " + accountId);
        }
        String name = account.getAccountName();
        
        // For account id 42 named Sales this gives the key "account_42" and the title "Account
        // Sales (42)".
        ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("account_" + accountId, "account", "Account " + name + " (" +accountId +")");
        details.setShortJobName(name);
        details.setObjectId(accountId);
        details.setObjectType("Account");
        details.setExtraData("accountId",accountId);
        // taskClassKey is stored even when null, since nothing here checks it.
        details.setExtraData("taskClassKey",taskClassKey);
        details.setExecuterClass(ZalmeRioAccountJobExecuter.class.getName());
        details.setGroupJobId(getGroupId());
        ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
        
        updateJobDefaults(job);
        
        return job;
    }
    
    
    
    public String getAccountId() {
        return accountId;
    }
    
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Account getAccount  () {
        return account;
    }
    
    public void setAccount(Account account) {
        this.account = account;
    }
    
    public String getTaskClassKey() {
        return taskClassKey;
    }
    
    public void setTaskClassKey(String taskClassKey) {
        this.taskClassKey = taskClassKey;
    }
}
