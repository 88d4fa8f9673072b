package zalmerio.middleware.bl.manager.addata.scandirectory.params;

import java.io.Serializable;

import zalmerio.middleware.bl.manager.addata.scandirectory.executers.UIScanDirectoryRunner;

/**
 * Connection section: the account the directory is scanned through; none means a local directory.
 */
public class ConnectionScanDirectoryParams implements DirectoryParamsSection, Serializable
{
    private static final long serialVersionUID = 2274910352862571406L;

    protected String accountId;

    /**
     * Конструктор
     */
    public ConnectionScanDirectoryParams()
    {
    }

    /**
     * Always overwrites the runner's account: a null or empty id scans locally.
     */
    @Override
    public void updateConfiguration(UIScanDirectoryRunner runner) throws Exception
    {
        if ((accountId == null) || (accountId.length() == 0)) {
            runner.setAccountId(null);
        }
        else {
            runner.setAccountId(accountId);
        }
    }

    /**
     * @return the accountId
     */
    public String getAccountId()
    {
        return accountId;
    }

    /**
     * @param accountId the accountId to set
     */
    public void setAccountId(String accountId)
    {
        this.accountId = accountId;
    }

}
